package de.dravozo.discovery;

/**
 * The ServiceInquiry holds the service name, ID and major version of an inquiry.
 * 
 */
public class ServiceInquiry
{

	private String service;
	private String id;
	private Integer version;

	/**
	 * All three values are stored as given, including null, without any check.
	 */
	public ServiceInquiry(String service, String id, Integer version)
	{
		this.service = service;
		this.id = id;
		this.version = version;
	}

	public Integer getMajorVersion()
	{
		return version;
	}

	public String getServiceName()
	{
		return service;
	}

	public String getServiceID()
	{
		return id;
	}

}
