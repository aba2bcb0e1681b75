/*
 * Shared name, description, phase and kind; subclasses pass kind and set the rest.
 */
package game.card;

public abstract class BaseCard2 {
    public String cardName;
    public String description;

    public int phase;
    public int kind;

    public BaseCard2(int kind) {
        this.kind = kind;
    }
}
