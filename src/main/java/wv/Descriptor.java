package wv;

class Descriptor extends NamedCollection implements IDescriptor {

	/**
	 * Creates a new Descriptor.
	 */
	public Descriptor() {
		super();
	}
	
	public Descriptor(Variant var) throws JavaL1RuntimeException {
		// The argument is not read; the descriptor starts empty, like the no-argument one.
		super();
	}
	
	public Descriptor(IItem item) throws JavaL1RuntimeException {
		// The argument is not read; the descriptor starts empty.
		super();
	}

	/**
	 * Returns the hints for the descriptor.
	 * @return A Collection of Variants.
	 */
	@Override
	public Collection getHints() throws JavaL1RuntimeException {
		// Returns null, not an empty Collection, so callers must check for null.
		return null;
	}

	/**
	 * Returns a hint for the descriptor.
	 * @param name The hint name to return.
	 * @return A Variant.
	 */
	@Override
	public Variant getHint(String name) throws JavaL1RuntimeException {
		// Returns null for every name.
		return null;
	}

	/**
	 * Sets a hint for the descriptor.
	 * @param name The hint name to set.
	 */
	@Override
	public void setHint(String name) throws JavaL1RuntimeException {
	}

	/**
	 * Sets a hint for the descriptor.
	 * @param name The hint name to set.
	 * @param value The hint value to set.
	 */
	@Override
	public void setHint(String name, Variant value) throws JavaL1RuntimeException {
	}

	/**
	 * Removes a hint for the descriptor.
	 * @param name The hint name to remove.
	 */
	@Override
	public void removeHint(String name) throws JavaL1RuntimeException {
	}

}
