package de.dravozo;

import de.dravozo.extra.CapabilitiesOfVersion;

import java.util.Vector;

/**
 * This class represents a part of the capabilities of an DravoZo service server.
 * For every supported protocol version, a capability is specified like:
 * 'DravoZo capabilities' <br>
 * <proto version="1">	// Dravozo capabilities for version 1 <br>
 * <protocoll-options>	// Additional protocol options <br>
 * <dat-timestamp/>	// Supports time-stamping of data records <br>
 * <protocoll-options> <br>
 * </proto> <br>
 * serviceMajorVersion contains the major version of the dravozo-service-conmponent.
 * serviceMinorVersion contains the minor version of the dravozo-service-conmponent.
 * 
 * List of method calls not blocking the thread
 * toString
 * 
 *
 */
public class Capabilities
{
  /**
   * The four OPTION_ values are the only ones isProtocolOptionSupported accepts. Any other int
   * makes it throw IllegalArgumentException.
   */
  public static final int OPTION_DAT_TIMESTAMP = 4;
  public static final int OPTION_AUTHENTICATE_CMD = 0;
  public static final int OPTION_HEARTBEAT_CMD = 2;
  public static final int OPTION_INTERFACE_CMD = 3;
  private final String description;
  private String remoteManagementAddress;
  private int remoteManagementPort;
  /**
   * Every constructor replaces null with an empty Vector, so this is never null after
   * construction. Elements are cast to CapabilitiesOfVersion, so any other element type fails with
   * ClassCastException on lookup or in toString.
   */
  private Vector serverCapabilityElements = null;
  private int serviceMajorVersion;
  private int serviceMinorVersion;
  private String serviceName;

  /**
   * Constructs a new capability object.
   * 
   * <br><br>
   * List of method calls not blocking the thread
   * nothing
   * <br>
   *
   */
  public Capabilities(String description, Vector capabilityItem)
  {

    // This constructor leaves the service version fields at 0 and the name, address and port
    // unset. getServiceName then reports "".
    this.description = description;
    // A null list becomes empty, so version lookups return null instead of failing. A non-null
    // list is kept by reference, so later changes by the caller show up here.
    if (capabilityItem == null)
      this.serverCapabilityElements = new Vector();
    else
      this.serverCapabilityElements = capabilityItem;

  }

  /**
   * Constructs a new capability object.
   * 
   * <br><br>
   * List of method calls not blocking the thread
   * nothing
   * <br>
   */
  public Capabilities(Vector capabilityItem, String description, String serviceName, int serviceVersionMajor, int serviceVersionMinor, int remoteManagementPort)
  {
    this.description = description;
    this.serviceMajorVersion = serviceVersionMajor;
    this.serviceMinorVersion = serviceVersionMinor;
    this.serviceName = serviceName;
    this.remoteManagementPort = remoteManagementPort;
    // With this constructor the port is set directly and no address is recorded.
    this.remoteManagementAddress = null;
    if (capabilityItem == null)
      this.serverCapabilityElements = new Vector();
    else
      this.serverCapabilityElements = capabilityItem;
  }

  /**
   * Constructs a new capability object.
   * 
   * <br><br>
   * List of method calls not blocking the thread
   * nothing
   * <br>
   */
  public Capabilities(Vector capabilityItem, String description, String serviceName, int serviceVersionMajor, int serviceVersionMinor, String remoteManagementAddress)
  {
    this.description = description;
    this.serviceMajorVersion = serviceVersionMajor;
    this.serviceMinorVersion = serviceVersionMinor;
    this.serviceName = serviceName;
    // The port is derived from the address, so this constructor can throw IllegalArgumentException
    // when the text after the last ':' is not a number.
    setRemoteManagementAddress(remoteManagementAddress);
    if (capabilityItem == null)
      this.serverCapabilityElements = new Vector();
    else
      this.serverCapabilityElements = capabilityItem;
  }

  public String getDescription()
  {
    return description;
  }

  /**
   * Returns the capability object for a specific protocol version number.
   * @param majorVersion the major version of the protocol.
   * @return a capability object for the specified major protocol version,
   *         or null if the major version is not supported.
   */
  public CapabilitiesOfVersion getProtocolVersionCapabilities(int majorVersion)
    throws IllegalArgumentException
  {
    CapabilitiesOfVersion data;
    // Linear scan in list order. If two entries share a major version, the first one wins.
    for (int cnt = 0; cnt < this.serverCapabilityElements.size(); cnt++)
    {
      data = (CapabilitiesOfVersion)this.serverCapabilityElements.elementAt(cnt);
      if (data.getProtocolVersionMajor() == majorVersion)
        return data;
    }
    return null;
  }

  /**
   * Returns the supported major protocol version. Currently always 1.
   * @return the major protocol version.
   */
  public int getProtocolMajorVersion()
  {
    // Only version 1 is looked up. If no such entry exists, data is null and this throws
    // NullPointerException; otherwise the result is always 1.
    CapabilitiesOfVersion data = getProtocolVersionCapabilities(1);
    return data.getProtocolVersionMajor();
  }

  /**
   * Returns the supported minor protocol version. Should be equal to or greater than 1.
   * @return the minor protocol version.
   */
  public int getProtocolMinorVersion()
  {
    // Same lookup as getProtocolMajorVersion: a missing version 1 entry ends in
    // NullPointerException.
    CapabilitiesOfVersion data = getProtocolVersionCapabilities(1);
    return data.getProtocolVersionMinor();
  }

  /**
   * Returns the service major version number.
   * @return the service major version number.
   */
  public int getServiceMajorVersion()
  {
    return this.serviceMajorVersion;
  }

  /**
   * Returns the service minor version number.
   * @return the service minor version number.
   */
  public int getServiceMinorVersion()
  {
    return this.serviceMinorVersion;
  }

  /**
   * Returns the remote management address.
   * @return the remote management address.
   */
  public String getRemoteManagementAddress()
  {
    return this.remoteManagementAddress;
  }

  /**
   * Set the remote management address.
   * @param remoteManagementAddress the remoteManagement address.
   */
  public void setRemoteManagementAddress(String remoteManagementAddress)
  {
    this.remoteManagementAddress = remoteManagementAddress;
    // A null address clears the address but keeps the previous port.
    if (this.remoteManagementAddress != null)
    {
      try
      {
        // The port is the text after the last ':'. "host:8080" gives 8080. With no ':' at all,
        // lastIndexOf gives -1 and the whole string is parsed, so "8080" also gives 8080. "host:"
        // parses an empty string and fails.
        this.remoteManagementPort = Integer.parseInt(this.remoteManagementAddress.substring(this.remoteManagementAddress.lastIndexOf(":") + 1, this.remoteManagementAddress.length()));
      }
      catch (NumberFormatException e)
      {
        // The address field is already assigned at this point, so after this exception the new
        // address stands while the port keeps its old value.
        throw new IllegalArgumentException("Illegal address format (error in port number scheme).");
      }
    }
  }

  /**
   * Returns the remote management port.
   * @return the remote management port.
   */
  public int getRemoteManagementPort()
  {
    return this.remoteManagementPort;
  }

  /**
   * Returns the service name.
   * @return the service name.
   */
  public String getServiceName()
  {
    // A null name is reported as an empty string, never as null.
    return (this.serviceName == null) ? "" : this.serviceName;
  }

  /**
   * Checks for the support of a specified protocol option for this connection.
   * 
   * @param option an option value, possible values are {@link #OPTION_AUTHENTICATE_CMD OPTION_AUTHENTICATE_CMD}
   *               {@link #OPTION_DAT_TIMESTAMP OPTION_DAT_TIMESTAMP},
   *               {@link #OPTION_HEARTBEAT_CMD OPTION_HEARTBEAT_CMD}
   *               and {@link #OPTION_INTERFACE_CMD OPTION_INTERFACE_CMD}
   * @return true if the specified option is supported for this protocol version.
   */
  public boolean isProtocolOptionSupported(int option) throws IllegalArgumentException
  {
    boolean optionSupported = false;
    // Only the version 1 capabilities are consulted. For the four known options, a missing version
    // 1 entry throws NullPointerException; an unknown option reaches the default branch without
    // touching version_capas.
    CapabilitiesOfVersion version_capas = getProtocolVersionCapabilities(1);

    switch (option)
    {
      case OPTION_DAT_TIMESTAMP  :
        optionSupported = version_capas.isTimeStampingDatSupported();
        break;
      case OPTION_AUTHENTICATE_CMD  :
        optionSupported = version_capas.isAuthCmdSupported();
        break;
      case OPTION_HEARTBEAT_CMD  :
        optionSupported = version_capas.isHeartbeatCmdSupported();
        break;
      case OPTION_INTERFACE_CMD  :
        optionSupported = version_capas.isInterfaceCmdSupported();
        break;
      default :
        throw new IllegalArgumentException("Illegal option value.");
    }

    return optionSupported;
  }

  /**
   * Set the remote management port.
   * @param port the remote management port.
   */
  public void setRemoteManagementPort(int port)
  {
    this.remoteManagementPort = port;
  }

  /**
   * Returns a string representation of the capability object.
   * @return a string representation of the capability object.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer(100);
    buf.append("[Capabilities: description=" + getDescription() + ", service:" + getServiceName() + ", version=" + getServiceMajorVersion() + "." + getServiceMinorVersion() + ", remoteManagementAddress=" + getRemoteManagementAddress());
    if (this.serverCapabilityElements != null)
    {
      for (int cnt = 0; cnt < this.serverCapabilityElements.size(); cnt++)
      {
        // Each version entry is placed after a carriage return and two spaces.
        buf.append("\r  ");
        buf.append(((CapabilitiesOfVersion)this.serverCapabilityElements.elementAt(cnt)).toString());
      }
    }
    buf.append("]");
    return buf.toString();
  }

}
