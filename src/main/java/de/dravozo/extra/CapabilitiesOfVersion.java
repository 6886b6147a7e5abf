package de.dravozo.extra;

/**
 * This class is a simple container class. The values are
 * stored as private final attributes with getter methods.
 *
 * Note: Never put Dravozo protocol version checks into your
 * code. If you need such functionality, implement it for
 * yourself.
 */
public final class CapabilitiesOfVersion {
    
	/**
     * The Major Version number of the protocol which is supported by the functionality
     * described in this instance (i.e. "2" of the version 2.4).
     */
    private final int protocolVersionMajor;
    /**
     * The Minor Version number of the protocol which is supported by the
     * functionality described for this instance (i.e. "4" of version 2.4).
     */
    private final int protocolVersionMinor;
    /**
     * True, if the Dravozo interface command is supported for
     * all of its features.
     */
    private final boolean interfaceCmdSupported;
    /**
     * True, if the Dravozo authentication command is supported.
     */
    private final boolean authCmdSupported;
    /**
     * True, if the Dravozo TimeStampingDAT message is supported.
     */
	private final boolean timeStampingDatSupported;
	/**
	 * True, if the Dravozo heartbeat command is supported.
	 */
	private final boolean heartbeatCmdSupported;

	/**
	 * Creates a new capabilities description for the given protocol version.
	 */
    public CapabilitiesOfVersion(int protocolVersionMajor, 
    					int protocolVersionMinor,
						boolean interfaceCmdSupported,
						boolean authCmdSupported,
						boolean timeStampingDatSupported,
						boolean heartbeatCmdSupported) {
	    
    	// No validation: any version numbers and flag combination are stored as given. All fields
    	// are final, so an instance never changes after construction.
    	this.protocolVersionMajor = protocolVersionMajor;
	    this.protocolVersionMinor = protocolVersionMinor;
	    this.interfaceCmdSupported = interfaceCmdSupported;
	    this.authCmdSupported = authCmdSupported;
	    this.timeStampingDatSupported = timeStampingDatSupported;
	    this.heartbeatCmdSupported = heartbeatCmdSupported;
    }

    /**
     * The Major Version number of the protocol which is supported by the functionality
     * described in this instance (i.e. "2" of the version 2.4).
     */
	public int getProtocolVersionMajor() {
    
		return protocolVersionMajor;
	}

	/**
	 * The Minor Version number of the protocol which is supported by the
	 * functionality described for this instance (i.e. "4" of version 2.4).
	 */
	public int getProtocolVersionMinor() {
    
		return protocolVersionMinor;
	}
	
	/**
	 * Returns true, if the Dravozo authentication command is supported.
	 */
	public boolean isAuthCmdSupported() {
    
		return authCmdSupported;
	}
	
	/**
	 * Returns true, if the Dravozo heartbeat command is supported.
	 */
	public boolean isHeartbeatCmdSupported() {
    
		return heartbeatCmdSupported;
	}
	
	/**
	 * Returns true, if the Dravozo interface command is supported for
	 * all of its features.
	 */
	public boolean isInterfaceCmdSupported() {
    
		return interfaceCmdSupported;
	}
	
	/**
	 * Returns true, if the Dravozo TimeStampingDAT message is supported.
	 */
	public boolean isTimeStampingDatSupported() {
    
		return timeStampingDatSupported;
	}

	/**
	 * Returns a string representation, of this object.
	 */
	@Override
    public String toString() {
	    
		// For version 2.4 with interface, auth and heartbeat true this gives "[Supports:
		// protocol=2.4, interface=true, auth=true, heartbeat=true]".
		return "[Supports: protocol="+protocolVersionMajor+"."+protocolVersionMinor+
				", interface="+isInterfaceCmdSupported()+
				", auth="+isAuthCmdSupported()+
				", heartbeat="+isHeartbeatCmdSupported()+"]";
    }
}
