package app.util;

public final class ObjectList {

	  private Object[] elements;
	  // the growth percent of the inner array
	  private int growthPercent;
	  // the minimal capacity of the inner array
	  private int minCapacity;
	  
	  public int size;
	
	  /**
	   * The default minimal capacity of the array.
	   */
	  public ObjectList() {
	    this(10);
	  }
	  
	  /**
	   * Create a new ArrayList with the specified initial capacity to store
	   * the elements.
	   * <p>
	   * @param initialCapacity the initial capacity to store the elements
	   */
	  public ObjectList(int initialCapacity) {
		this.minCapacity = initialCapacity <= 0 ? 10 : initialCapacity;
		this.growthPercent = 75;
		this.elements = new Object[minCapacity];
		size = 0;
	  }
	  
	  /**
	   * Trims the capacity of this <tt>ArrayList</tt> instance to be the
	   * list's current size.
	   */
	  private final void trimToSize() {
	    if(size > 0 && size < this.elements.length) {
	      Object[] newElements = new Object[size];
	      System.arraycopy(this.elements, 0, newElements, 0, this.size);
	      this.elements = newElements;
	    }
	  }

	/** Appends the specified element to the end of this list.
	   *
	   * @param o element to be appended to this list.
	   * @return the new size of this list.
	   * @throws IllegalArgumentException if <code>o</code> is <code>null</code>.
	   * 
	   */
	  public final int add(Object o) {
	    if(o == null) {
	      throw new IllegalArgumentException("ArrayList cannot contain null.");
	    }
	    
	    if(size >= elements.length) {
	      int oldCapacity = elements.length;
	      int newCapacity = oldCapacity + (oldCapacity * this.growthPercent) / 100;
	      if(newCapacity <= oldCapacity) {
	        newCapacity = oldCapacity + 1;
	      }
	      Object[] newElements = new Object[newCapacity];
	      System.arraycopy(this.elements, 0, newElements, 0, this.size);
	      this.elements = newElements;
	    }
	    
	    this.elements[this.size++] = o;
	    
	    return this.size;
	  }
	
	  /**
	   * @return the object removed from this list.
	   * @throws IndexOutOfBoundsException if the specified index is out of range
	   * (<code> index < 0 || index >= size()</code>).
	   */
	  public final Object removeAt(int index) {
	    if(index < 0 || index >= this.size) {
	      throw new IndexOutOfBoundsException("the index [" + index
	          + "] is not valid for this list with the size [" + this.size + "].");
	    }
	    
	    Object o = this.elements[index];
	    int totalMoved = this.size - index - 1;
	    
	    if(totalMoved > 0) {
	      System.arraycopy(this.elements, index + 1, this.elements, index, totalMoved);
	    }
	    this.elements[--this.size] = null;

	    // 缩小空间
	    if(this.elements.length > this.minCapacity
	        && this.size < (this.elements.length >> 1)) {
	      trimToSize();
	    }
	    
	    return o;
	  }

	  /**
	   * Removes all of the elements from this list. The list will be empty 
	   * after this call returns (unless it throws an exception).<p>
	   * 
	   */
	  public final void clear() {
	    if(this.size == 0) {
	      return ;
	    }
	    for (int i = 0; i < this.size; i++) {
	      this.elements[i] = null;
	    }
	    this.size = 0;
	    
	    if(this.elements.length > this.minCapacity) {
	      this.elements = new Object[this.minCapacity];
	    }
	    
	  }

	  /** 
	   * Replaces the element at the specified position in this list with the 
	   * specified element.
	   *
	   * @param o element to be stored at the specified position.
	   * @param index index of the element to replace.
	   * @throws IllegalArgumentException if <code>o</code> is <code>null</code>.
	   * @throws IndexOutOfBoundsException if the specified index is out of range
	   * (<code> index < 0 || index >= size()</code>).
	   */
	  public final void set(Object o, int index) {
	    if(o == null) {
	      throw new IllegalArgumentException("ArrayList cannot contain a null element.");
	    }
	    if(index < 0 || index >= this.size) {
	      throw new IndexOutOfBoundsException("the index [" + index
	          + "] is not valid for this list with the size [" + this.size + "].");
	    }
	    
	    this.elements[index] = o;
	  }

	  /** 
	   * Removes the element at the first position from this list that 
	   * contains the specified object.
	   *
	   * @param o object to be removed from this list.
	   * @return the index of the removed object; or index >= 0,
	   * otherwise -1 if o is not in the list.
	   * @throws IllegalArgumentException if <code>o</code> is <code>null</code>.
	   */
	  public final int remove(Object o) {
	    if(o == null) {
	      throw new IllegalArgumentException("ArrayList cannot contain a null element.");
	    }
	    int index = this.indexOf(o);
	    if(index >= 0) {
	      int totalMoved = this.size - index - 1;

	      if(totalMoved > 0) {
	        System.arraycopy(this.elements, index + 1, this.elements, index, totalMoved);
	      }
	      this.elements[--this.size] = null;
	      
	      // 缩小空间
	      if(this.elements.length > this.minCapacity
	          && this.size < (this.elements.length >> 1)) {
	        trimToSize();
	      }
	    }
	    
	    return index;
	  }

	  /**
	   * @throws IndexOutOfBoundsException if the specified index is out of range
	   * (<code> index < 0 || index >= size()</code>).
	   */
	  public final Object get(int index) {
	    if(index < 0 || index >= this.size) {
	      throw new IndexOutOfBoundsException("the index [" + index
	          + "] is not valid for this list with the size [" + this.size + "].");
	    }
	    return this.elements[index];
	  }

	  /** 
	   * Return the index in this ArrayList of the first occurrence of the 
	   * specified object, or -1 if the ArrayList does not contain this 
	   * object. Objects <code>e1</code> and <code>e2</code> are considered 
	   * equal if <code>e1.equals(e2)</code>.
	   *
	   * @param o object to search for
	   * @throws IllegalArgumentException if <code>o</code> is <code>null</code>.
	   */
	  public final int indexOf(Object o) {
	    if(o == null) {
	      throw new IllegalArgumentException("ArrayList cannot contain a null element.");
	    }
	    
	    for(int i = 0; i < this.size; i++) {
	      if(this.elements[i].equals(o)) {
	        return i;
	      }
	    }
	    
	    return -1;
	  }
}
