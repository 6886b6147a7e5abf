package de.dravozo;

import de.dravozo.markup.DravozoElementFactory;
import de.dravozo.util.DateTZ;
import de.dravozo.xml.Base64;
import de.dravozo.xml.XSDate;

import java.util.Date;
import java.util.TimeZone;

/**
 * 
 * This class represents an entity/member of arbitrary type within a data object
 * in the DRAVOZO API for Java.
 * 
 * @see de.dravozo.DataObject
 *
 */
public class DataElement {
  //---- attributes ----
  private boolean isImmutable = false;
  
  private String  name  = null;
  private String  msg   = null;
  /**
   * eType is fixed at construction and decides which Java class each getter casts the value to: 0
   * holds a Double, Integer or Long, 1 a Boolean, 2 and 6 a DataObject, 3 a byte[], 4 and 8 a
   * String, 5 a DataObjectList, 7 a Double and 9 a DateTZ.
   */
  private final int eType;
  /**
   * All constructors except the copy constructor pass through setValue, which gives STATE_OK for a
   * non-null value and STATE_NODATA for null.
   */
  private int     state = DataElement.STATE_NODATA;
  private Object  value = null;
  
  //---- constants ----
  public static final int STATE_OK     =  1;
  
  /** The element is not available (e.g. value can not be read by PLC service)  */
  public static final int STATE_NODATA =  0; 
  
  public static final int STATE_ERROR  = -1;
  
  
  //---- methods: constructors/destructor ----
  /**
   * Copy Constructor
   * 
   * @param copyFrom  The DataElement must be given, in which element the new copy to be based on 
   */
  public DataElement(final DataElement copyFrom)
  {
    // The copy shares no value object with the source: strings, boxed numbers, nested objects and
    // lists, byte arrays and DateTZ values are all created anew. The lock flag is not copied, so a
    // copy of a locked element can be changed.
    super();
    
    if (copyFrom.getName()!=null)
      this.name = new String(copyFrom.getName());
    else
      this.name=null;
    
    if (copyFrom.getMsg()!=null)
      this.msg=new String(copyFrom.getMsg());
    else
      this.msg=null;
    
    this.eType = copyFrom.getType(); 
    // The state is taken over as is rather than recomputed by setValue, so a source in
    // STATE_ERROR, or with an explicitly set state, keeps it.
    this.state = copyFrom.getState();
      
    // deep copy of the value according to its DRAVOZO type code
    Object fromVal = copyFrom.getValue();
    // A null value needs no type check, so an unknown type code is only rejected when a value is
    // present.
    if (fromVal != null)
      switch (copyFrom.getType())
      {
        // Type 0 may hold a Double, Integer or Long; a value of any other class leaves the copy's
        // value null.
        case  0: this.value = (fromVal instanceof Double) ? new Double(((Double)fromVal).doubleValue()) :
          (fromVal instanceof Integer)? new Integer(((Integer)fromVal).intValue()):
            (fromVal instanceof Long)? new Long(((Long)fromVal).longValue()):this.value;break;
        case  7: this.value = new Double(((Double) fromVal ).doubleValue()); break;
        case  1: this.value = new Boolean( ((Boolean) fromVal ).booleanValue()); break;
        case  5: this.value = new DataObjectList( (DataObjectList) fromVal ); break;
        case  2: case 6: this.value = new DataObject( (DataObject) fromVal ); break;
        case  4: case 8: this.value = new String( (String) fromVal ); break;
        case  3:
          {
            // Copying the bytes keeps the copy independent of later writes into the source array.
            int len=((byte[])fromVal).length;
            this.value=new byte[len]; 
            System.arraycopy((byte[]) fromVal, 0, (byte[]) this.value, 0, len);
          }; break;
        // Both instant and offset are carried over, so the copy keeps the source's zone instead of
        // the default one.
        case  9:this.value = new DateTZ(((DateTZ)fromVal).getTime(),((DateTZ)fromVal).getOffset());;break;
        default: throw new RuntimeException("Illegal DRAVOZO type");
      }
    else
      this.value = null;
    
     
  } // end of DataElement(final DataElement)
  
  
  /**
   * Constructor
   * 
   * @param elementName The unique name of the entity in the enclosing DataObject container
   *                    (not the name in the data model). 
   * @param elementObject The value of this element, this object must match
   *                      the parameter <code>elementType</code>. 
   * @param dravozoType The DRAVOZO type of this element, which is one of the
   *                  predefined constants of type int in
   *                  {@link de.dravozo.types.DravozoType}. 
   */
  public DataElement(final String elementName, final Object elementObject, final int dravozoType)
  {
    // Type 8 accepts any object and stores its toString(), e.g. an Integer 42 becomes "42"; all
    // other types store the object as given, and the state follows from whether it is null.
    super();
    this.name = elementName;
    this.eType = dravozoType;
    this.msg = null;
    // values of type 8 are stored as strings
    if ( (dravozoType == 8) && (elementObject != null) && (! (elementObject instanceof String)) )
      setValue(elementObject.toString());
    else
      setValue(elementObject);
    
  }
  
  /**
   * Constructor setting a state
   * 
   * @param elementName The unique name of the entity in the enclosing DataObject container
   *                    (not the name in the data model). 
   * @param elementObject The value of this element, this object must match
   *                      the parameter <code>elementType</code>. 
   * @param dravozoType The DRAVOZO type of this element, which is one of the
   *                  predefined constants of type int in
   *                  {@link de.dravozo.types.DravozoType}. 
   * @param state     This parameter indicates whether the element can be accessed
   *                  successfully by PLC service or not.    
   */
  public DataElement(final String elementName, final Object elementObject, final int dravozoType, final int state, final String msg)
  {
    
    // setValue runs first and sets the state from the value; the explicit state is assigned last
    // and wins, e.g. a non-null value can end in STATE_ERROR or a null value in STATE_OK.
    super();
    this.name = elementName;
    this.eType = dravozoType;
    this.msg = msg;
    if ( (dravozoType == 8) && (elementObject != null) && (! (elementObject instanceof String)) )
      setValue(elementObject.toString());
    else
      setValue(elementObject);
    
    this.state = state;
  }
  /**
   * Constructor setting the content of 
   * 
   * @param elementName The unique name of the entity in the enclosing DataObject container
   *                    (not the name in the data model). 
   * @param elementObject The value of this element, this object must match
   *                      the parameter <code>elementType</code>. 
   * @param dravozoType The DRAVOZO type of this element, which is one of the
   *                  predefined constants of type int in
   *                  {@link de.dravozo.types.DravozoType}. 
   * @param msg       This attribute can be used to write additional message to an element   
   */
  public DataElement(final String elementName, final Object elementObject, final int dravozoType, final String msg)
  {
    
    // Same as the three-argument constructor plus a message; the state follows from the value.
    super();
    this.name = elementName;
    this.eType = dravozoType;
    this.msg = msg;
    if ( (dravozoType == 8) && (elementObject != null) && (! (elementObject instanceof String)) )
      setValue(elementObject.toString());
    else
      setValue(elementObject);
  }
  
  /**
   * Locking is one-way: nothing in this class clears the flag, and afterwards setValue throws.
   * Nested DataObject and DataObjectList values are locked recursively; strings, dates and byte
   * arrays have no lock of their own.
   */
  public final void lock()
  {
    this.isImmutable = true;
    // A null value has nothing nested to lock.
    if (this.value == null) return;
    if ( (getType() == 6) || (getType() == 2) ) ((DataObject) this.value).lock();
      else
      {
        if ( getType() == 5) ((DataObjectList) this.value).lock();
      }
  }
  
  public final boolean isImmutable()
  {
    return this.isImmutable;
  }
  //---- methods ----
  
  /**
   * Identifies the entity by its name in the enclosing DataObject container
   * (this name is not necessary identical with the name of
   * an entity in the data model).
   * 
   * @return The name of the entity as String.
   */
  public final String getName() { return this.name; }
  
  /**
   * Returns the contents of the message parameter.
   * 
   * @return The content of the msg parameter.
   */
  public final String getMsg() { return this.msg; }
   
  /**
   * Returns the value of this element in its Java representation.
   */
  protected Object getValue() { return this.value; }
  
  /**
   * This parameter indicates whether the element can be accessed
   * successfully by PLC service or not. Returning DataElement.STATE_OK
   * indicates that the value of this element can be used as expected,
   * whereas DataElemet.STATE_ERROR indicates that an error ocurred
   * while accessing this element. DataElement.STATE_NODATA
   * indicates that the element could not be accessed at all.
   * 
   *  @return The content of the state parameter.
   */
  public final int getState() { return this.state; }
  
  /**
   * 
   * Sets the value; a null value sets the state to nodata, any other
   * value sets the state to ok.
   * 
   * @param newValue Set (replace) the value of this element by the new given Java type.
   */
  protected void setValue(Object newValue) throws IllegalArgumentException
  {
    // The lock check comes first, so a locked element also rejects null and its state stays
    // unchanged.
    if (this.isImmutable) throw new IllegalArgumentException("The data element is locked (immutable).");
    if (newValue == null) {
      this.value = null;
      this.state = DataElement.STATE_NODATA;
    } else
      try
      {
        // Types 0 to 8 store the object without checking its class; a mismatch only shows up as a
        // ClassCastException in the matching getValueAs... method.
        switch (this.eType)
        {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:value = newValue;break;
          // A plain Date gets the offset of the default time zone at that instant, e.g. 3600000 ms
          // where the default zone is one hour ahead of UTC; a DateTZ keeps its own offset.
          case 9: if ((newValue instanceof Date) && (!(newValue instanceof DateTZ))) 
                                 {
                                   // plain dates get the local time zone offset
                                   int lOffset = TimeZone.getDefault().getOffset(((Date)newValue).getTime());
                                    value = new DateTZ(((Date)newValue).getTime(),lOffset);
                                  
                                 } else value  = newValue; break;
                                 
          // An unknown type code throws RuntimeException, not IllegalArgumentException, and leaves
          // value and state as they were.
          default: throw new RuntimeException("Illegal member type");
          
        }
        // Reached only after the value was stored, so any accepted non-null value ends in
        // STATE_OK, also one replacing an error.
        this.state = DataElement.STATE_OK;
      } catch (ClassCastException e) {
        // The element is marked STATE_ERROR before the exception is rethrown.
        this.state = DataElement.STATE_ERROR;
          throw new IllegalArgumentException ("The given Java type does not match the DRAVOZO type of this element. Root cause: " + e.getMessage());
      }
  }// end of setValue(Object)
  
  /**
   * Checks whether the state of the given element and the value is consistient. Throws
   * a NullPointerException if the value is not available.  
   */
  private void checkForValue() throws NullPointerException
  {
    // STATE_ERROR and STATE_NODATA both count as no value, even when a value object is present.
    if (!this.hasValue()) throw new NullPointerException("Can't access value, since value is null or its state is 'nodata' or 'error'");
  }
  
  /**
   * This method returns the value of this element as String, if the
   * value (bit, int, real, time or string) can be cast as string.
   * @error If the value can not be cast as String an exception is thrown.
   */
  public final String getValueAsString() throws ClassCastException
  {
    String s = null;
    // Like every getter, this throws NullPointerException instead of returning null when
    // hasValue() is false.
    this.checkForValue();
    switch(this.getType())
    {
      case  1: s = ((Boolean) this.value).toString(); break;
      case  0: 
        if (this.value instanceof Double)
      	  s = ((Double) this.value).toString(); 
        else if(this.value instanceof Integer) 
          s = ((Integer) this.value).toString();
        else if(this.value instanceof Long)
          s = ((Long) this.value).toString();
        else {throw new ClassCastException("Value cant be cast into an Absolute");}
        break;
        
      case    7: s = ((Double) this.value).toString();break;
      case    4:
      case    8:   s = (String) this.value;break;
      // Byte arrays are rendered as Base64 text.
      case    3:s = Base64.byteArrayToBase64((byte[])this.value);break;
      // Dates are formatted by XSDate with their own stored offset.
      case    9: s = XSDate.dateTZToXs((DateTZ) this.value);break;
      // Types 2, 5 and 6 hold objects or lists and have no string form; toString prints them
      // separately.
      default: throw new ClassCastException("Type can not be represented as string");
    } 
    return s;
  }// end of getValueAsString()
  /**
   * This method returns the value of this element as double value (Double).
   * @error If the value is a list entity or a boolean value, an exception is thrown.
   */
  public final Double getValueAsDouble() throws ClassCastException
  {
    Double d = null;
    this.checkForValue();
    // A Long beyond 2^53 loses precision when widened, e.g. 9007199254740993 becomes
    // 9007199254740992.0.
    if ( this.getType() == 0 ) 
    {
    	if (this.value instanceof Double) 
    		{d = (Double)this.value;}
    	else {
    		if (this.value instanceof Integer) 
    		   d = new Double(((Integer) this.value).doubleValue());
    		else 
    			if (this.value instanceof Long)
    			  d = new Double(((Long) this.value).doubleValue());
    			else 
    				{throw new ClassCastException("Value cant be cast into an Absolute");}
    	}
    } else 
    	{ if (this.getType() == 7) d =(Double)this.value;
           else 
             { throw new ClassCastException("Value is not an Absolute or Relative");}
      }
      return d;
  } // end of getValueAsDouble()
  
  /**
   * This method returns the value of this element as Integer (Int.  
   * @error If the value is not a int or float value, an exception is thrown.
   */
  public final Integer getValueAsInteger() throws ClassCastException
  {
    Integer i = null;
    this.checkForValue();
    if (this.getType() == 0) 
    {
    	if (this.value instanceof Double) 
    	{
    		// round half away from zero
    		double val = ((Double) this.value).doubleValue();
    		// Rounds half away from zero by moving 0.5 outward before intValue() truncates toward
    		// zero: 2.5 gives 3, -2.5 gives -3, 2.4 gives 2, -2.4 gives -2. Doubles outside the
    		// int range are clamped to Integer.MIN_VALUE or MAX_VALUE and NaN gives 0, without an
    		// exception.
    		if ( val < 0.0) {i = new Integer( new Double(val-0.5).intValue() );}
    		else
            {i= new Integer(new Double(0.5+val).intValue());}
    	} else 
    		{
    		if (this.value instanceof Integer)
    			{i= new Integer (((Integer) this.value).intValue());}
    		else
    		{	
    			if (this.value instanceof Long)
    			{
    				long l = ((Long) this.value).longValue();
    			  // A Long outside the int range is rejected rather than truncated, e.g.
    			  // 2147483648 throws.
    			  if ( (l < Integer.MIN_VALUE) || (l > Integer.MAX_VALUE) )
    				 {throw new ClassCastException("Long value cant be casted into int range");}
    			   else {i=new Integer ((int) l);}
    			}
    			else {throw new ClassCastException("Value cant be cast into an Absolute");}
    		}
    		
    		
    	}
    } else throw new ClassCastException ("Value is not an Absolute");
    
    return i;
  }

  /**
   * This method returns the value as long. Values of type Integer or Double can in general be 
   * successfully retrieved with this method but be aware that double numbers may loose 
   * precision. An exception is thrown if the value is neither INTEGER nor DOUBLE. 
   * (Invoke getType() to retrieve the type of this element.)
   * 
   * @throws ClassCastException
   *          if first rule mentioned above does not match      
   */
  public final Long getValueAsLong() throws ClassCastException
  {
    Long l = null;
    this.checkForValue();
    if (this.getType() == 0) 
    {
    	if (this.value instanceof Double) 
    	{
    		double val = ((Double) this.value).doubleValue();
    		// Same rounding as getValueAsInteger, clamped to the long range.
    		if ( val < 0.0) {l = new Long( new Double(val-0.5).longValue() );}
    		else
            {l= new Long(new Double(0.5+val).longValue());}
    	} else 
    		{
    		if (this.value instanceof Integer)
    			{l= new Long (((Integer) this.value).intValue());}
    		else
    		{	
    			if (this.value instanceof Long)
    			{
    				l = new Long(((Long) this.value).longValue());
    			}
    			else {throw new ClassCastException("Value cant be cast into an Absolute");}
    		}
    		
    		
    	}
    } else throw new ClassCastException ("Value is not an Absolute");
    
    return l;
  }
  
  /**
   * Check if the value is acessible, that means the value instance is not null
   * and the state is ok.
   */
  public final boolean hasValue()
  {
    return ( (this.value != null) && (this.getState() == DataElement.STATE_OK) );
  }
  
  /**
   * This method returns the value of this element as java.util.Date value
   * (millisecond offset from GMT + local timezone offset)
   *  
   * @error If the value is not a Time object (Element is not a Time)
   *        an exception is thrown.
   */
  public final Date getValueAsDate() throws ClassCastException
  {
    this.checkForValue();
    if ( this.getType() == 9 )
    { int lOffset = TimeZone.getDefault().getOffset(
                                       ((DateTZ)this.value).getTime());
      int tOffset = ((DateTZ)this.value).getOffset();
      // Shifts the instant by the default zone's offset minus the stored offset. Example: stored
      // offset 7200000 and default offset 3600000 give a Date 3600000 ms earlier; equal offsets
      // return the stored instant. The default offset is taken at the stored instant.
      return new Date(((DateTZ)this.value).getTime()
                      - tOffset + lOffset);      
    } else throw new ClassCastException ("Value is not a Time");
  } // end of getValueAsDate()
  
  /**
   * This method returns the value of this element as DateTZ
   * @error If the value is not a DateTZ object (Element is not a Time)
   *        an exception is thrown.
   */
  public final DateTZ getValueAsDateTZ() throws ClassCastException
  {
    this.checkForValue();
    // Returns the stored DateTZ itself, with its own offset and unshifted.
    if ( this.getType() == 9 ) return (DateTZ)this.value;
    else throw new ClassCastException ("Value is not a Time");
  }
  /**
   * This method returns the value of this element as Boolean value
   * @error If the value is not a Boolean value
   * an exception is thrown.
   */
  public final Boolean getValueAsBoolean() throws ClassCastException
  {
    this.checkForValue();
    if (this.getType() == 1) return (Boolean) this.value;
    else throw new ClassCastException ("Value is not an Activity");

  } // end of getvalueAsBoolean()
  
  /**
   * This method returns the value of this element as DataObject
   * @error If the value is not a DataObject value
   * an exception is thrown.
   */
  public final DataObject getValueAsDataObject() throws ClassCastException
  {
    this.checkForValue();
    // Types 2 and 6 both hold a DataObject. The stored object itself is returned, so changes made
    // through it show in this element unless it was locked.
    if ( (this.getType() == 6) ||
         (this.getType() == 2)) return (DataObject) this.value;
    else throw new ClassCastException ("Value is not an ObjectEntity or Alternative");
  }
  
  /**
   * This method returns the value of this element as DataObjectList
   * @error If the value is not a DataObjectList value
   * an exception is thrown.
   */
  public final DataObjectList getValueAsDataObjectList() throws ClassCastException
  {
    this.checkForValue();
    // The stored list itself is returned, not a copy.
    if (this.getType() == 5) return (DataObjectList) this.value;
    else throw new ClassCastException ("Value is not an ListEntity");
  }
  
  /**
   * This method returns the value of this element as a byte array, used by "raw" data.
   * @error If the value is not a array of byte value
   * an exception is thrown.
   */
  public final byte[] getValueAsByteArray() throws ClassCastException
  {
    this.checkForValue();
    // The stored array itself is returned; writing into it changes this element, and lock() does
    // not cover array contents.
    if (this.getType() == 3) return (byte[]) this.value;
    else throw new ClassCastException ("Value is not an ListEntity");
  }
  
  /**
   * This method sets the value of this element. The type of the
   * new value must be accord with the DRAVOZO type, specified in the
   * constructor.
   */
  public final void setValueByString(String newValue) throws IllegalArgumentException 
  { this.setValue(newValue); }
  
  /**
   * This method sets the value of this element. The type of the
   * new value must be accord with the DRAVOZO type, specified in the
   * constructor.
   */
  public final void setValueByInteger(Integer newValue) throws IllegalArgumentException 
  { this.setValue(newValue); }
  
  /**
   * This method sets the value of this element. The type of the
   * new value must be accord with the DRAVOZO type, specified in the
   * constructor.
   */
  public final void setValueByBoolean(Boolean newValue) throws IllegalArgumentException 
  { this.setValue(newValue); }
  
  /**
   * This method sets the value of this element. The type of the
   * new value must be accord with the DRAVOZO type, specified in the
   * constructor.
   */
  public final void setValueByLong(Long newValue) throws IllegalArgumentException 
  { this.setValue(newValue); }
  
  /**
   * This method sets the value of this element. The type of the
   * new value must be accord with the DRAVOZO type, specified in the
   * constructor.
   */
  public final void setValueByDouble(Double newValue) throws IllegalArgumentException 
  { this.setValue(newValue); }

  /**
   * This method sets the value of this element. The type of the
   * new value must be accord with the DRAVOZO type, specified in the
   * constructor. For a time element the date is stored with the
   * offset of the default time zone.
   */
  public final void setValueByDate(Date newValue) throws IllegalArgumentException 
  {  this.setValue(newValue); }
  
  /**
   * This method sets the value of this element. The type of the
   * new value must be accord with the DRAVOZO type, specified in the
   * constructor.
   */
  public final void setValueByDateTZ(DateTZ newValue) throws IllegalArgumentException 
  { this.setValue(newValue); }
  /**
   * This method sets the value of this element. The type of the
   * new value must be accord with the DRAVOZO type, specified in the
   * constructor.
   */
  public final void setValueByDataObject(DataObject newValue) throws IllegalArgumentException 
  { this.setValue(newValue); }

  /**
   * This method sets the value of this element. The type of the
   * new value must be accord with the DRAVOZO type, specified in the
   * constructor.
   */
  public final void setValueByDataObjectList(DataObjectList newValue) throws IllegalArgumentException 
  { this.setValue(newValue); }
  
  /**
   * This method sets the value of this element. The type of the
   * new value must be accord with the DRAVOZO type, specified in the
   * constructor.
   */
  public final void setValueByByteArray(byte[] newValue) throws IllegalArgumentException 
  { this.setValue(newValue); }
  /**
   * Returns the type of this DataElement.
   */
  public final int getType() { return this.eType; }
 
  /**
   * Returns a hash code value for the object. This method is 
   * supported for the benefit of hashtables such as those provided by 
   * java.util.Hashtable. 
   * The general contract of hashCode is: 
   * - Whenever it is invoked on the same object more than once during an 
   * execution of a Java application, the hashCode method must consistently 
   * return the same integer, provided no information used in equals 
   * comparisons on the object is modified.
   * This integer need not remain consistent from one execution of an 
   * application to another execution of the same application. 
   * - If two objects are equal according to the equals method, then calling 
   * the hashCode method on each of the two objects must produce the same 
   * integer result. 
   * - It is not required that if two objects are unequal according to the 
   * equals method, then calling the hashCode method on each of the two objects 
   * must produce distinct integer results. 
   */
  public int hashCode() {
    // Built from name, state and value only, matching equals; type code and message take no part,
    // and any change to the value alters the hash.
    final int PRIME = 31;
    int result = 1;
    result = PRIME * result + ((this.name == null) ? 0 : this.name.hashCode());
    result = PRIME * result + this.state;
    result = PRIME * result + ((this.value != null) ? this.value.hashCode() : 0);
    return result;
  } // end of hashCode()
  
  /**
   * Compares name, state and value of both elements; values such as
   * data objects are compared recursively.
   */
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class match, so a subclass instance never equals a DataElement.
    if (getClass() != obj.getClass())
      return false;
    DataElement other = (DataElement) obj;
    if (this.name == null) {
      if (other.name != null)
        return false;
    } else if (!this.name.equals(other.name))
      return false;
    if (this.state != other.state)
      return false;
    // Values use their own equals: nested objects and lists compare recursively, but byte[] values
    // compare by reference, so two arrays with the same bytes are unequal. Elements differing only
    // in type code or message are equal.
    if (this.value == null) {
      if (other.value != null)
        return false;
    } else if (!this.value.equals(other.value))
      return false;
    return true;
  } // end of equals()

  
  /**
   * Returns a String representation of this element. The format of this
   * String is:
   * <br><code>[Element: name='entity name', state=<i>ok | nodata | error</i>, dravozoType='elements dravozo type', val='string representation of the value']</code>
   * 
   */
  public final String toString()
  {
    StringBuffer result = new StringBuffer(100);
    result.append("[Element: name="+this.getName());
    result.append(", state=");
    // A state other than the three constants adds nothing after "state=".
    switch (this.getState())
    {
      case DataElement.STATE_ERROR:  result.append("error"); break;
      case DataElement.STATE_NODATA: result.append("nodata"); break;
      case DataElement.STATE_OK:     result.append("ok"); break;
    }
    result.append(", dravozoType="+DravozoElementFactory.getDravozoTypeAsString(this.getType()));
    result.append(", val=");
    // Only an accessible value is printed; nested objects and lists use their own toString,
    // everything else getValueAsString.
    if ( (this.value != null) && (this.getState() == DataElement.STATE_OK) )
    {
      if (this.eType == 5) result.append(this.getValueAsDataObjectList().toString());
        else
          if ( (this.eType == 6) || (this.eType == 2) )
            result.append(this.getValueAsDataObject().toString());
          else
            result.append(this.getValueAsString());
    } else result.append("N.A.");
    result.append("]");
    return result.toString();
  } // end of toString()
  
} // end of class DataElement
