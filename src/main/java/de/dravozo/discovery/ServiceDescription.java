package de.dravozo.discovery;

import de.dravozo.transport.TransportUtil;
import de.dravozo.util.TimeUtil;

import java.util.Random;

/**
 * The ServiceDescription class represents a certain service description within the DravoZo communication.
 * <p>
 * A ServiceDescription cannot be modified besides setting the individual parameters.
 * 
 */
public class ServiceDescription
{

	/**
	 * 62 symbols: ten digits, then upper- and lower-case Latin letters. getRandomString draws each
	 * character from this set.
	 */
	private static final String RANDOM_CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	/** The service do not accept any command while this status. */
	public static final int STATUS_OFFLINE = 0;

	/** The service accepts all commands while this status. Default status after instantiation */
	public static final int STATUS_ACTIVE = 1;

	/** A service is not available by now */
	public static final int STATUS_UNAVAILABLE = 2;

	// knowledge attributes from announce
	protected String id;
	protected String serviceName;
	protected int status;
	protected String description;

	// knowledge related to the connection address
	protected String address;

	// additional information (from recent or old announce frames
	protected int serviceMajorVersion = 0;
	protected int serviceMinorVersion = 0;
	protected String remoteManagementAddress = null;
	/**
	 * Replaced in init by the creation time, so 0 is never seen after construction.
	 */
	protected long timeStamp = 0;

	/**
	 * Create a new ServiceDescription.
	 * 
	 * @param address the URL to dial this service, e.g. socket:123.456.789.101:54321
	 * 
	 * @throws IllegalArgumentException if the input is illegal
	 */
	public ServiceDescription(final String address) throws IllegalArgumentException
	{
		// take all default values
		init(address, null, null, null, STATUS_ACTIVE, 0, 0, null);
	}

	/**
	 * Create a new ServiceDescription.
	 * 
	 * @param address the URL to dial this service, e.g. socket:123.456.789.101:54321
	 * @param id Unique ID to identify a service by its value
	 * @param description Short string as a readable name of the service
	 * 
	 * @throws IllegalArgumentException if the input is illegal
	 */
	public ServiceDescription(final String address, final String id, final String description) throws IllegalArgumentException
	{
		// take some default values
		init(address, id, description, null, STATUS_ACTIVE, 0, 0, null);
	}

	/**
	 * Create a new ServiceDescription.
	 * 
	 * @param address the URL to dial this service, e.g. socket:123.456.789.101:54321
	 * @param id Unique ID to identify a service by its value
	 * @param description Short string as a readable name of the service
	 * 
	 * @throws IllegalArgumentException if the input is illegal
	 */
	public ServiceDescription(final String address, final String id, final String description, final String serviceName,
			final int serviceStatus, final int serviceVersionMajor, final int serviceVersionMinor, final String remoteManagementAddress)
			throws IllegalArgumentException
	{
		// every service has to have an address at least
		init(address, id, description, serviceName, serviceStatus, serviceVersionMajor, serviceVersionMinor, remoteManagementAddress);
	}

	/**
	 * Init with all service properties we know
	 * 
	 * @param address service address
	 * @param id service id
	 * @param description human-readable description of the service. Can be NULL.
	 * @param serviceName a name like ScenarioSupervisor
	 * @param serviceStatus a int named STATUS_XXX, provided by this class
	 * @param serviceVersionMajor 4-byte magnitude of the service version
	 * @param serviceVersionMinor 4-byte revision of the service version
	 * @param remoteManagementAddress The address to query for remote management operations.
	 * @throws IllegalArgumentException
	 */
	private void init(final String address, final String id, final String description, final String serviceName, final int serviceStatus,
			final int serviceVersionMajor, final int serviceVersionMinor, final String remoteManagementAddress)
			throws IllegalArgumentException
	{
		// every service has to have an valid (dialable) address at least, remote management address too, if set
		TransportUtil.validateAddress(address, null, true);
		// A null remote management address is allowed and skips validation; a non-null one must be
		// dialable like the main address.
		if (remoteManagementAddress != null)
		{
			TransportUtil.validateAddress(remoteManagementAddress, null, true);
		}

		// set content and validate content
		this.address = address;
		// Description may be null; getDescription then returns an empty string.
		this.description = description;
		// we allow no id, but we provide a random one
		if (id == null)
		{
			// A null id is replaced by 32 random characters, so id is never null right after
			// construction; an empty id is kept as given.
			this.id = getRandomString(32);
		}
		else
		{
			this.id = id;
		}
		// allow a null serviceName field (not provided
		this.serviceName = serviceName;
		// allow all status
		status = serviceStatus;
		// set service version (can be overwritten by the setters)
		serviceMajorVersion = serviceVersionMajor;
		// Service versions are stored without range checks; the setters may change them later.
		serviceMinorVersion = serviceVersionMinor;
		// set the time
		timeStamp = TimeUtil.nanoTime();
		// set the remote management address
		this.remoteManagementAddress = remoteManagementAddress;
	}

	/**
	 * Each call uses a new generator with its own seed, so calls within the same millisecond
	 * return different strings. A length of 0 or less returns an empty string.
	 */
	public static String getRandomString(final int length)
	{
		final Random rand = new Random();
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++)
		{
			// nextInt(62) yields 0 to 61, always a valid index into RANDOM_CHARSET.
			final int pos = rand.nextInt(RANDOM_CHARSET.length());
			sb.append(RANDOM_CHARSET.charAt(pos));
		}
		return sb.toString();
	}

	/**
	 * Return the service timestamp in the {@link TimeUtil#nanoTime()} format. Can be compared with different time stamps, if they were
	 * created/read under the same platform. Necessary for sorting services.
	 * 
	 * @return long timestamp value in nanoseconds.
	 */
	public long getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * returns the major service version (for comparison)
	 * 
	 * @return major service version (i.e. 77)
	 */
	public int getVersionMajor()
	{
		return serviceMajorVersion;
	}

	/**
	 * set the major service version (i.e. 77)
	 */
	public void setVersionMajor(final int versionMajor)
	{
		serviceMajorVersion = versionMajor;
	}

	/**
	 * returns the minor service version (for comparison)
	 * 
	 * @return minor service version (i.e. 21)
	 */
	public int getVersionMinor()
	{
		return serviceMinorVersion;
	}

	/**
	 * set the minor service version
	 * 
	 * @param versionMinor minor service version (i.e. 21)
	 */
	public void setVersionMinor(final int versionMinor)
	{
		this.serviceMinorVersion = versionMinor;
	}

	/**
	 * Set the address of the remote management interface
	 * 
	 * @param remoteManagementAddress The address to query for remote management operations.
	 */
	public void setRemoteManagementAddress(final String remoteManagementAddress)
	{
		// Unlike the constructors, this setter does not validate the address.
		this.remoteManagementAddress = remoteManagementAddress;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName()
	{
		return serviceName;
	}

	/**
	 * @param serviceName the serviceName to set
	 */
	public void setServiceName(final String serviceName)
	{
		this.serviceName = serviceName;
	}

	/**
	 * @return the status
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(final int status)
	{
		this.status = status;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description == null ? "" : description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(final String description)
	{
		this.description = description;
	}

	/**
	 * @return the ID
	 */
	public String getId()
	{
		// A null id, possible after setId(null), is returned as an empty string.
		return id == null ? "" : id;
	}

	/**
	 * @param serviceID the service id to set
	 */
	public void setId(final String serviceID)
	{
		this.id = serviceID;
	}

	/**
	 * @return the address
	 */
	public String getAddress()
	{
		return address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(final String address)
	{
		// Not validated here, unlike the address passed to a constructor.
		this.address = address;
	}

	/**
	 * @return the remotemanagementAddress; may be null if no address was given.
	 */
	public String getRemotemanagementAddress()
	{
		return remoteManagementAddress;
	}

	/**
	 * Status values other than the three constants print as "illegal"; null fields print as "n/a".
	 */
	@Override
	public String toString()
	{
		String statusStr = "illegal";
		switch (status)
		{
			case STATUS_ACTIVE:
				statusStr = "active";
				break;
			case STATUS_OFFLINE:
				statusStr = "offline";
				break;
			case STATUS_UNAVAILABLE:
				statusStr = "unavailable";
				break;
		}
		// 100 is only an initial capacity; the buffer grows for longer content.
		final StringBuffer buf = new StringBuffer(100);
		buf.append("[ServiceDescription: address=" + address + ", id=");
		if (id != null)
		{
			buf.append(id);
		}
		else
		{
			buf.append("n/a");
		}
		buf.append(", status=" + statusStr + ", impl=");
		if (serviceName != null)
		{
			buf.append(serviceName);
		}
		else
		{
			buf.append("n/a");
		}
		buf.append(", remoteManagementAddress=");
		if (getRemotemanagementAddress() != null)
		{
			buf.append(getRemotemanagementAddress());
		}
		else
		{
			buf.append("n/a");
		}
		buf.append(", serviceVersion=" + serviceMajorVersion + "." + serviceMinorVersion + " , desc=");
		if (description != null)
		{
			buf.append(description);
		}
		else
		{
			buf.append("n/a");
		}
		buf.append("]");
		return buf.toString();
	}

	/**
	 * Hashes exactly the fields compared in equals; remoteManagementAddress and timeStamp are left
	 * out of both, so keep the two methods in step.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (description == null ? 0 : description.hashCode());
		result = prime * result + (id == null ? 0 : id.hashCode());
		result = prime * result + (serviceName == null ? 0 : serviceName.hashCode());
		result = prime * result + status;
		result = prime * result + (address != null ? address.hashCode() : 0);
		result = prime * result + serviceMajorVersion;
		result = prime * result + serviceMinorVersion;
		return result;
	}

	/**
	 * getClass() rather than instanceof, so a subclass instance never equals a plain
	 * ServiceDescription and equals stays symmetric.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ServiceDescription other = (ServiceDescription) obj;
		// A null and a non-null description differ while two nulls match; the same holds for id,
		// serviceName and address.
		if (description == null)
		{
			if (other.description != null)
				return false;
		}
		else if (!description.equals(other.description))
			return false;
		if (id == null)
		{
			if (other.id != null)
				return false;
		}
		else if (!id.equals(other.id))
			return false;
		if (serviceName == null)
		{
			if (other.serviceName != null)
				return false;
		}
		else if (!serviceName.equals(other.serviceName))
			return false;
		if (status != other.status)
			return false;
		if (address == null)
		{
			if (other.address != null)
				return false;
		}
		else if (!address.equals(other.address))
			return false;
		if (serviceMajorVersion != other.serviceMajorVersion)
			return false;
		if (serviceMinorVersion != other.serviceMinorVersion)
			return false;
		return true;
	}

}
