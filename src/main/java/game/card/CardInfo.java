/*
 * Holds one int, one boolean and a second int, all public and changeable after construction.
 */
package game.card;

public final class CardInfo
{
    public int value;
    public boolean flag;
    public int extra;

    public CardInfo(int value,boolean flag,int extra)
    {
        this.value = value;
        this.flag = flag;
        this.extra = extra;
    }
}
