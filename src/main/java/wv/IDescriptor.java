package wv;

/**
 * Interface for the Descriptor.
 */
public interface IDescriptor extends INamedCollection {

	/**
	 * Returns the hints for the descriptor.
	 * @return A Collection of Variants.
	 */
	public Collection getHints() throws JavaL1Exception;
	
	/**
	 * Returns a hint for the descriptor.
	 * @param name The hint name to return.
	 * @return A Variant.
	 */
	public Variant getHint(String name) throws JavaL1Exception;
	
	/**
	 * Sets a hint for the descriptor.
	 * @param name The hint name to set.
	 */
	public void setHint(String name) throws JavaL1Exception;
	
	/**
	 * Sets a hint for the descriptor.
	 * @param name The hint name to set.
	 * @param value The hint value to set.
	 */
	public void setHint(String name, Variant value) throws JavaL1Exception;
	
	/**
	 * Removes a hint for the descriptor.
	 * @param name The hint name to remove.
	 */
	public void removeHint(String name) throws JavaL1Exception;
}
