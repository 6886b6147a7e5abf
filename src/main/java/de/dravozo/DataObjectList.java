package de.dravozo;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements a DataObjectList for a homogeneous
 * collection of {@link de.dravozo.DataObject}s, used as the value
 * of list entities.
 * 
 *
 */
public class DataObjectList {
 //---- attributes ----
  private boolean isImmutable=false;
  /**
   * Order and duplicates are kept as added, unlike DataObject, which replaces same-named elements.
   */
  private final Vector dataObjects;

  //---- constructors ----
  /**
   * 
   * This constructor is used for generating empty data objects lists = a list without elements.
   * 
   */
  public DataObjectList() throws IllegalArgumentException 
  {
    super();
    this.dataObjects = new Vector();
  }

  /**
   * 
   * This copy constructor is primarily used for generating deep copy of DOL's. 
   * 
   */
  public DataObjectList(final DataObjectList copyFrom) 
  {
    super();
    // Deep copy through the DataObject copy constructor; the new list is never locked, whatever
    // the state of the source.
    this.dataObjects = new Vector();
    int cnt=0;
    for (cnt=0;cnt<copyFrom.size();cnt++)
      this.addObject(new DataObject(copyFrom.getObject(cnt)));
  }

  
  /**
   * This constructor builds a dataobject list using an existing vector, which
   * is expected to contain DataObject instances only.
   *  
   * @param dataObjects  A Vector containing DataObjects
   * @exception IllegalArgumentException If the given Vector is <code>null</code>
   */
  public DataObjectList(Vector dataObjects) 
  throws IllegalArgumentException
  {
    super();
    if ( dataObjects == null ) throw new IllegalArgumentException("Null argument for dataObjects not allowed");
    // The given Vector is kept, not copied; later changes the caller makes to it show in this list
    // and are not blocked by lock(). Its contents are not checked, and getObject casts each entry
    // to DataObject.
    this.dataObjects = dataObjects;
  }

  /**
   * making an imutable list 
   */
  public void lock()
  {
    // The flag is set before the children are locked, so every contained object becomes immutable
    // as well.
    this.isImmutable = true;
    for (int cnt=0; cnt<this.size();cnt++)
        this.getObject(cnt).lock();
    
  }
  
  public boolean isImmutable()
  {
    return this.isImmutable;
  }
  /**
   * This method is used to obtain the number of DataObjects
   * in this DataObjectList.
   * 
   * @return The number of DataObjects in this Vector.
   */
  public int size() { return this.dataObjects.size(); }
  
  /**
   * This method returns an Enumeration of DataObjects
   * contained in this DataObjectList.
   * 
   * @return The contained DataObjects.
   */
  public Enumeration elements() { return this.dataObjects.elements(); }
  
  /**
   * This method returns the DataObject within that
   * DataObjectList at the given element number.
   * Notice that the indexing starts at 0 to correspond
   * to Java arrays.
   * 
   * @param elementNumber  element number in the range 0..<number of objects - 1>.
   * @return The DataObject in that DataObjectList with the
   *         given element number.
   * @exception ArrayIndexOutOfBoundsException If the parameter
   *            <code>elementNumber</code> is out of bounds.
   */
  public DataObject getObject(int elementNumber) throws ArrayIndexOutOfBoundsException
  {
    return (DataObject) this.dataObjects.elementAt(elementNumber);
  }
  
  /**
   * This method adds a new DataObject to this DataObjectList.
   * 
   * @param dataObject  The DataObject to add.
   */
  public void addObject(DataObject dataObject) 
  {
    if (this.isImmutable) throw new IllegalArgumentException("The data object list is locked (immutable).");
    // Appends at the end; the same object may be added more than once.
    this.dataObjects.addElement(dataObject); 
  }
  
  /**
   * Returns a hash code value for the object. This method is 
   * supported for the benefit of hashtables such as those provided by 
   * java.util.Hashtable. 
   * The general contract of hashCode is: 
   * Whenever it is invoked on the same object more than once during an 
   * execution of a Java application, the hashCode method must consistently 
   * return the same integer, provided no information used in equals 
   * comparisons on the object is modified.
   * This integer need not remain consistent from one execution of an 
   * application to another execution of the same application. 
   * If two objects are equal according to the equals method, then calling 
   * the hashCode method on each of the two objects must produce the same 
   * integer result. 
   * It is not required that if two objects are unequal according to the 
   * equals method, then calling the hashCode method on each of the two objects 
   * must produce distinct integer results. 
   */
  public int hashCode() {
    final int PRIME = 31;
    int result = 1;
    // Follows the contained objects, so the hash changes whenever one of them does.
    result = PRIME * result
        + ((this.dataObjects == null) ? 0 : this.dataObjects.hashCode());
    return result;
  }
  
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DataObjectList other = (DataObjectList) obj;
    // Equal only with the same objects in the same order; the lock flag is ignored.
    if (this.dataObjects == null) {
      if (other.dataObjects != null)
        return false;
    } else if (!this.dataObjects.equals(other.dataObjects))
      return false;
    return true;
    
  }// end of equals(Object)
  /**
   * Prints a redable structure
   */
  public String toString()
  {
    StringBuffer result=new StringBuffer(100);
    result.append("[List: "); 
    for(int i=0;i<this.size();i++)
    {
      result.append("\r  [Item "+i+":");
      result.append(this.getObject(i).toString());
      result.append("]");
    }    
    result.append("]");
    return result.toString();
  }
  
} // end of class DataObjectList
