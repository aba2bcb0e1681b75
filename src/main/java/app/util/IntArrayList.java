package app.util;

/**
 * 这个类是专门存放 int 类型数据的缓存器。
 * <p>
 * 本类是类 ArrayList 的简化版。但是，在后者的基础上，做了一些关于空间方面的优化。
 * <p>
 */
public final class IntArrayList {

  /** 
   * The list's initial (minimal) capacity
   */
  private int capacity;

  private int[] elements;
  // the growth percent of the inner array
  private int growthPercent;
  
  public int size;

  /**
   * The default minimal capacity of the array.
   */
  public IntArrayList() {
    this(10);
  }

  /**
   * Create a new ArrayList with the specified initial capacity to store
   * the elements.
   * <p>
   * @param initialCapacity the initial capacity to store the elements
   */
  public IntArrayList(int initialCapacity) {
    if(initialCapacity <= 0) {
      throw new IllegalArgumentException("the initLength [" + initialCapacity 
          + "] or the growthFactor [75] is invalid!");
    }
    this.capacity = initialCapacity;
    this.growthPercent = 75;
    this.elements = new int[this.capacity];
    size = 0;
  }
  
  /**
   * Appends the specified value to the end of this list.
   *
   * @return the new size of this list.
   */
  public final int add(int i) {
    if(size >= elements.length) {
      int oldCapacity = elements.length;
      int newCapacity = oldCapacity + (oldCapacity * this.growthPercent) / 100;
      if(newCapacity <= oldCapacity) {
        newCapacity = oldCapacity + 1;
      }
      int[] newElements = new int[newCapacity];
      System.arraycopy(this.elements, 0, newElements, 0, this.size);
      this.elements = newElements;
    }
    
    this.elements[this.size++] = i;
    
    return this.size;
  }

  /**
   * Removes all of the elements from this list. The list will be empty 
   * after this call returns.
   */
  public final void clear() {
    if(this.size == 0) {
      return ;
    }
    
    this.size = 0;
    if(this.elements.length > this.capacity) {
      this.elements = new int[this.capacity];
    }
  }

  /** 
   * Replaces the element at the specified position in this list with the 
   * specified element.
   *
   * @param o element to be stored at the specified position.
   * @param index index of the element to replace.
   * @throws IndexOutOfBoundsException if the specified index is out of range
   * (<code> index < 0 || index >= size()</code>).
   */
  public final void set(int o, int index) {
    if(index < 0 || index >= this.size) {
      throw new IndexOutOfBoundsException("the index [" + index
          + "] is not valid for this list with the size [" + this.size + "].");
    }
    
    this.elements[index] = o;
  }

  /** 
   * Removes the element at the first position from this list that 
   * contains the specified value.
   *
   * @param o value to be removed from this list.
   * @return the index of the removed value; or index >= 0,
   * otherwise -1 if o is not in the list.
   */
  public final int remove(int o) {
    int index = this.indexOf(o);
    if(index >= 0) {
      int totalMoved = this.size - index - 1;
      
      if(totalMoved > 0) {
        System.arraycopy(this.elements, index + 1, this.elements, index, totalMoved);
      }
      this.size--;
      
      // 缩小空间
      if(this.elements.length > this.capacity
          && this.size < (this.elements.length >> 1)
          && this.size > 0
          && this.size < this.elements.length) {
        int[] newElements = new int[this.size];
        System.arraycopy(this.elements, 0, newElements, 0, this.size);
        this.elements = newElements;
      }
    }
    
    return index;
  }

  /**
   * @return an array which contains copies of each element of this list.
   */
  public final int[] toArray() {
    int[] copy = null;
    if(this.size > 0) {
      copy = new int[this.size];
      System.arraycopy(this.elements, 0, copy, 0, this.size);
    } else {
      copy = new int[0];
    }
    return copy;
  }

  /**
   * @throws IndexOutOfBoundsException if the specified index is out of range
   * (<code> index < 0 || index >= size()</code>).
   */
  public final int get(int index) {
    if(index < 0 || index >= this.size) {
      throw new IndexOutOfBoundsException("the index [" + index
          + "] is not valid for this list with the size [" + this.size + "].");
    }
    return this.elements[index];
  }

  /** 
   * Return the index in this list of the first occurrence of the 
   * specified value, or -1 if the list does not contain this value.
   *
   * @param o value to search for
   */
  public final int indexOf(int o) {
    for(int i = 0; i < this.size; i++) {
      if(this.elements[i] == o) {
        return i;
      }
    }
    
    return -1;
  }
}
