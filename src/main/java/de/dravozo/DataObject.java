package de.dravozo;

import de.dravozo.types.DravozoType;
import de.dravozo.types.ObjectEntity;
import de.dravozo.util.DateTZ;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class implements a DataObject in DRAVOZO API for Java. A DataObject is
 * a logic container for associated {@link de.dravozo.DataElement}s. A
 * DataObject may include no (<i>empty</i>), one or more elements. A
 * DataObject has an <code>url</code> and an optional time stamp.
 * 
 * Nested data objects built from an interface get the url of their parent
 * followed by a dot and the member name.
 * 
 * @see de.dravozo.DataElement
 * @see de.dravozo.DataObjectList
 *
 */
public class DataObject {
  /**
   * Set only by lock() and never cleared; once set, addElement, setUrl and the time stamp setters
   * throw IllegalArgumentException.
   */
  private boolean isImmutable = false;
  //---- attributes ----
  private String url = null;
  /**
   * Kept with its own zone offset; getTimeStamp converts it to the default zone.
   */
  private DateTZ timeStamp = null;
  /**
   * Insertion order is kept and takes part in equals; addElement replaces a same-named element in
   * place.
   */
  private Vector dataElements = null;
  
  
  //---- constructors/destructor ----
  
 /**
  * This constructor is used for generating empty data objects without
  * an url.
   */
  public DataObject()
  {
    super();
    this.url = null;
    this.timeStamp = null;
    this.dataElements = new Vector();
  }

/**
 * This constructor builds an <i>identical</i> DataObject-Instance
 * of the passed one.
 */
public DataObject(final DataObject copyFrom)
{

 // Deep copy: every element goes through the DataElement copy constructor and the time stamp is
 // recreated. The copy is not locked even if the source is. Elements pass through addElement, so
 // same-named elements in the source collapse into one.
 this.dataElements = new Vector();
  if (copyFrom.getTimeStampTZ()!=null)
    this.timeStamp=new DateTZ(copyFrom.getTimeStampTZ().getTime(),copyFrom.getTimeStampTZ().getOffset());
  else
    this.timeStamp=null;
  
  if (copyFrom.getUrl()!=null)
    this.url = new String(copyFrom.getUrl());
  else
    this.url=null;
   int cnt;
   for (cnt=0;cnt<copyFrom.size();cnt++)
     this.addElement(new DataElement(copyFrom.getElement(cnt)));
  
}
  /**
   * This constructor builds a DataObject with an <code>url</code>.
   * This is the DataObject's unique identifier.
   * The DataObject has <i>no elements</i> and <i>no
   * time stamp</i>. Notice also, that giving an empty String as
   * parameters is not equivalent to <code>null</code>.
   * 
   * @param url  The <code>url</code> of this DataObject.
   */
  public DataObject(String url) throws IllegalArgumentException
  {
    super();
    // Rejects a null url; an empty string is accepted.
    this.Init(url);
  } // end of DataObject(String)
  
  /**
   * This constructor builds a DataObject with an <code>url</code> and
   * one element per member of the interface registered under that url
   * in the given interface table. The DataObject has <i>no time stamp</i>.
   * 
   * @param url  The <code>url</code> of this DataObject.
   */
  public DataObject(String url, Hashtable ifaceCache) throws IllegalArgumentException
  {
    super();
    // in this simple case the url and the typeRef are identical
    initDataObject(url, url, ifaceCache);
  } // end of DataObject(String, Hashtable)
  
  //private aux-constructor (typeRef can differ to the url)
  private DataObject(String url, Hashtable ifaceCache, String typeRef) throws IllegalArgumentException
  {
    // Used for nested members: the url names this instance, while typeRef selects the interface
    // entry that lists its members.
    super();
    initDataObject(url, typeRef, ifaceCache);
  } // end of DataObject(String, Hashtable, String)
  
  /**
   * 
   * Constructor building a data object based on the remote interface
   * configuration
   * 
   * @throws IllegalArgumentException
   *           if the construction of the data object based on the
   *           configuration failed (configuration does not match
   *           implementation) 
   */
  public DataObject(String functionUrl, Hashtable ifaceCache,
      boolean isInputArguments) throws IllegalArgumentException
  {
    super();
    // Init runs first, so a null url fails before the interface table is consulted.
    this.Init(functionUrl);
    AbstractInterface iface = (AbstractInterface)ifaceCache.get(functionUrl);
    // interface type 0: function
    if ((iface==null)||(iface.getInterfaceType() != 0))
      throw new IllegalArgumentException("The interface for function: "+functionUrl+" does not exist in the given interfaces");
    Enumeration ifaceMembers;
    // One element is built per input or per output argument of the function.
    if (isInputArguments)
      ifaceMembers=((FunctionInterface)iface).elementsIn();
    else
      ifaceMembers=((FunctionInterface)iface).elementsOut();
    this.initDataObjectMembers(functionUrl, ifaceCache, ifaceMembers);
  } // end of DataObject()

  
  //---- private aux-methods ----
  
  private void Init(String urlParam) throws IllegalArgumentException
  {
    if (urlParam == null) throw new IllegalArgumentException("Url parameter can not be null");
    this.url = urlParam;
    this.timeStamp = null;
    this.dataElements = new Vector();
  }
  
  private void initDataObject(String urlParam, String refUrl, Hashtable ifaceCache) throws IllegalArgumentException
  {
    this.Init(urlParam);
    // The interface is looked up by refUrl, which need not equal the url given to the object.
    AbstractInterface iface = (AbstractInterface) ifaceCache.get(refUrl);
    // interface types 1 and 2 describe data objects
    if ((iface==null)||
        ((iface.getInterfaceType() != 1)&&
         (iface.getInterfaceType() != 2)))
        throw new IllegalArgumentException("The data object interface url: "+refUrl+" does not exist in the given interfaces");
    this.initDataObjectMembers(urlParam, ifaceCache, ((TypeInterface)iface).elementsMember());
  } // end of initDataObject()
  
  /**
   * Members are appended straight to the Vector, bypassing addElement, so duplicate member names
   * produce duplicate elements. Lists start empty with STATE_OK; object entities get a nested
   * DataObject built from their typeRef with url parent.member, e.g. "a" and member "b" give
   * "a.b"; all other members start with no value and STATE_NODATA.
   */
  private void initDataObjectMembers(String urlParam, Hashtable ifaceCache, Enumeration members)
  {
    DravozoType member;
    while (members.hasMoreElements())
    {
      member = (DravozoType) members.nextElement();
      // lists start empty, object entities get a nested data object, all others no data
      if ( member.getType() == 5 )
        dataElements.addElement(new DataElement(member.getName(), new DataObjectList(), member.getType(), DataElement.STATE_OK,null));
      else
        if (member.getType() == 6)
          dataElements.addElement(new DataElement(member.getName(), new DataObject(urlParam + "." + member.getName(), ifaceCache, ((ObjectEntity)member).getTypeRef()), member.getType(), DataElement.STATE_OK,null));
        else
          dataElements.addElement(new DataElement(member.getName(), null, member.getType(), DataElement.STATE_NODATA,null));
    } // end of while for members
  }
  //---- public methods ----
  
  /**
   *  Makes this object immutable, including all its elements. After this operation
   *  no new entities can be added to the object and no values can be changed.
   */
  public void lock()
  {
    // The flag is set before the children are locked, and afterwards addElement throws, so no
    // unlocked element can join later.
    this.isImmutable = true;
    for ( int cnt = 0;cnt<this.size(); cnt++)
       this.getElement(cnt).lock();
      
  }

  public boolean isImmutable()
  {
    return this.isImmutable;
  }
  
  /**
   * Returns the number of elements in this DataObject.
   * 
   * @return The number of elements in in this DataObject.
   */
  public int size() { return this.dataElements.size(); }
  
  
  /**
   * With this method you can retrieve all DataElements of this DataObject
   * in a single java.util.Enumeration object.
   * @return All DataElements of this DataObject.
   */
  public Enumeration elements() { return this.dataElements.elements(); }
  
  /**
   * This method is used to obtain a DataElement by its element number
   * (index into DataObject). You can determine the number of
   * elements in a DataObject by size() or indirectly
   * by exhausting the Enumeration returned by elements().
   * 
   * @param index  The index of the DataElement.
   * @return The DataElement at the given index.
   * @exception ArrayIndexOutOfBoundsException If no DataElement 
   *            exists at the given index.
   */
  public DataElement getElement(int index) throws ArrayIndexOutOfBoundsException
  {
    return (DataElement) this.dataElements.elementAt(index);
  }
  
  /**
   * This method is used to obtain a data element of this DataObject
   * by its name. Notice that this is rather time consuming and
   * should be avoided for performance critical code.
   * 
   * @return The DataElement with the given name, or null if no such
   *         element exists.
   */
  public DataElement getElement(String elementName)
  {
    // Linear scan returning the first element with that name, or null; every stored element is
    // expected to have a non-null name.
    int dataElems = this.dataElements.size();
    for (int cnt=0;cnt<dataElems;cnt++)
      if ( this.getElement(cnt).getName().equals(elementName) ) return this.getElement(cnt);
    
    // no entry with the given name
    return null;
  } // end of getElement(String)
  
  
  /**
   * This method is used to add a DataElement to this DataObject
   * If there is already a data element with the same name then
   * the old element will be replaced by the new one.
   * 
   * @param dataElement  The DataElement to add.
   */
  public void addElement(DataElement dataElement)
  { 
    // The lock check comes before the scan, so a locked object rejects a replacement as well.
    if (this.isImmutable) throw new IllegalArgumentException("The data object is locked (immutable).");
    int dataElems = this.dataElements.size();
    for (int cnt=0;cnt<dataElems;cnt++)
      if ( this.getElement(cnt).getName().equals(dataElement.getName()) ) 
      {
        // A replacement keeps the old position, so element order stays stable.
        this.dataElements.setElementAt(dataElement,cnt);
        return;
      }
    this.dataElements.addElement(dataElement);
  }// end of addElement(DataElement)
  
  /**
   * This method returns the url of this DataObject. This is the 
   * DataObject's unique identifier as introduced in the constructor.
   * @return The url of this DataObject.
   */
  public String getUrl() { return this.url; }
  
  /**
   * This method sets a new url for this DataObject.
   * @param url  The new url.
   */
  public void setUrl(String url) 
  {
    if (this.isImmutable) throw new IllegalArgumentException("The data object is locked (immutable).");
    this.url = url; 
  }
  
  /**
   * This method returns the time stamp of this DataObject
   * or null if no time stamp has been set.
   */
  public Date getTimeStamp()
  {
    Date date = null;
    if (this.timeStamp != null)
    {
      int lOffset = TimeZone.getDefault().getOffset(this.timeStamp.getTime());
      int tOffset = this.timeStamp.getOffset();
      // Same shift as DataElement.getValueAsDate: instant plus default offset minus stored offset.
      // Example: stored offset 0 and default offset 3600000 give a Date 3600000 ms later.
      date = new Date (this.timeStamp.getTime() + lOffset - tOffset);
    }
    return date;
  }
  
  /**
   * This method returns the time stamp of this DataObject
   * or null if no time stamp has been set.
   */
  public DateTZ getTimeStampTZ() { return this.timeStamp; }
  
  /**
   * This method sets the system's current system time as time
   * stamp for this DataObject.
   */
  public void setTimeStamp()
  {
    if (this.isImmutable) throw new IllegalArgumentException("The data object is locked (immutable).");
    this.timeStamp = new DateTZ();
  }
  
  /**
   * This method sets the time stamp of this DataObject
   * to the given time stamp.
   * 
   * @param date  The DataObject's time stamp.
   */
  public void setTimeStamp(Date date) 
  { 
    if (this.isImmutable) throw new IllegalArgumentException("The data object is locked (immutable).");
    // A null date throws NullPointerException. The offset is the default zone's at that instant.
    this.timeStamp = new DateTZ(date.getTime(),TimeZone.getDefault().getOffset(date.getTime()));
  }
  
  /**
   * This method sets the time stamp of this DataObject
   * to the given time stamp.
   * 
   * @param timeStamp  The DataObject's time stamp.
   */
  public void setTimeStampTZ(DateTZ timeStamp) 
  { 
    if (this.isImmutable) throw new IllegalArgumentException("The data object is locked (immutable).");
    // The given object itself is stored; null removes the time stamp.
    this.timeStamp = timeStamp;
  }
  /**
   * This method returns true if a element with the given name
   * exists in this DataObject or false otherwise.
   * 
   * @param elementName  The name of the DataElement to check for.
   */
  public boolean containsElement(String elementName)
  {
    return (this.getElement(elementName) != null); 
  } // end of containsElement(String)

  /**
   * Returns a hash code value for the object. This method is 
   * supported for the benefit of hashtables such as those provided by 
   * java.util.Hashtable. 
   * <p>The general contract of hashCode is: 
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
    // Covers every element's hash in order, so any change to a contained element changes it; an
    // object changed while it is a Hashtable key is no longer found there.
    result = PRIME * result
        + ((this.dataElements == null) ? 0 : this.dataElements.hashCode());
    result = PRIME * result
        + ((this.timeStamp == null) ? 0 : this.timeStamp.hashCode());
    result = PRIME * result + ((this.url != null) ? this.url.hashCode() : 0);
    return result;
  }
  
  /**
   * Returns true, if both data objects have equal elements (in the same
   * order), equal time stamps and equal urls.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DataObject other = (DataObject) obj;
    // Vector.equals compares element by element in order, so the same elements in another order
    // are unequal. The lock flag is not compared.
    if (this.dataElements == null) {
      if (other.dataElements != null)
        return false;
    } else if (!this.dataElements.equals(other.dataElements))
      return false;
    if (this.timeStamp == null) {
      if (other.timeStamp != null)
        return false;
    } else if (!this.timeStamp.equals(other.timeStamp))
      return false;
    if (this.url == null) {
      if (other.url != null)
        return false;
    } else if (!this.url.equals(other.url))
      return false;
    return true;
  }// end of equals(Object)

  /**
   * 
   * Prints a read able structure
   * 
   */
  public String toString()
  {
    StringBuffer result=new StringBuffer(100);
    result.append("[DataObject: url=");
    result.append(this.getUrl());
    // getTimeStamp serves only as a null check; the stored DateTZ is printed.
    if (this.getTimeStamp()!=null)
      result.append(", timeStamp="+this.getTimeStampTZ().toString());
    if (this.size()==0)
      result.append(", no data elements!");
    else
      for(int i=0;i<this.size();i++){
        result.append("\n  ");
        result.append(this.getElement(i).toString());
      }
    result.append("]");
    return result.toString();
  }
  
} // end of class DataObject
