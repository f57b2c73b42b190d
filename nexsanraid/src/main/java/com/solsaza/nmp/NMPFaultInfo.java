package com.solsaza.nmp;

/**
 * Stores information about a fault raised by the NMP.
 * 
 */
public class NMPFaultInfo
{
    /**
     * The severity of the fault.
     */
	public enum FaultSeverity
	{
		Unknown("Unknown"),
		Warning("Warning"),
		Error("Error");
		
	    /**
	     * Printing a severity gives its label text, which here matches the constant name.
	     */
	    @Override
	    public String toString() {
	        return this.label;
	    }
		
	    private final String label;
	    
		private FaultSeverity(String label) {
	        this.label = label;
	    }
		};
    
	/**
	 * The severity of the fault.
	 */
    public FaultSeverity Severity = FaultSeverity.Unknown;
    
    /**
     * The ID of the component that is the source of the fault.
     */
    public String SourceID;
    
    /**
     * The type of the component that is the source of the fault.
     */
    public String SourceType;
    
    /**
     * The friendly name of the component that is the source of the fault.
     */
    public String SourceFriendlyName;
    
    /**
     * The fault message text.
     */
    public String Text;
    
    /**
     * Leaves Severity at Unknown and all source and text fields null.
     */
    public NMPFaultInfo()
    {
    }
    
    /**
     * Stores the arguments exactly as given, so a null severity stays null rather than becoming
     * Unknown.
     */
    public NMPFaultInfo(FaultSeverity severity, String sourceID, String sourceType, String sourceFriendlyName, String text)
    {
    	super();
    	this.Severity = severity;
    	this.SourceID = sourceID;
    	this.SourceType = sourceType;
    	this.SourceFriendlyName = sourceFriendlyName;
    	this.Text = text;
    }	
}
