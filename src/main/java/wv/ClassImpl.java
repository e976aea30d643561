package wv;

class ClassImpl extends MetaObject implements IClass {

	/**
	 * Creates a new Class Object.
	 */
	public ClassImpl() {
	}
	
	/**
	 * Copy Constructor.
	 * @param item The object to copy.
	 * @throws JavaL1RuntimeException
	 */
	public ClassImpl(IItem item) throws JavaL1RuntimeException {
	}
	
	/**
	 * Creates a Class object from a Variant
	 * @param var The Variant to cast to Class.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public ClassImpl(Variant var) throws JavaL1RuntimeException {
	}

	/**
	 * @see wv.IClass#getMethods()
	 */
	@Override
	public Collection getMethods() throws JavaL1Exception, JavaL1RuntimeException {
		// With no argument, inherited methods are included.
		return getMethods(true);
	}
	/**
	 * @param showInherit
	 * @see wv.IClass#getMethods(boolean)
	 */
	@Override
	public Collection getMethods(boolean showInherit) throws JavaL1RuntimeException {
		// A new, empty Collection is returned whatever showInherit is.
		return new Collection();
	}

	/**
	 * @param name
	 * @see wv.IClass#createMethod(String)
	 */
	@Override
	public IMethod createMethod(String name) throws JavaL1RuntimeException {
		// Returns null; callers must check before use.
		return null;
	}

	/**
	 * @param name
	 * @see wv.IClass#findMethod(String)
	 */
	@Override
	public IMethod findMethod(String name) throws JavaL1RuntimeException {
		// Returns null for every name.
		return null;
	}

	/**
	 * @param name
	 * @see wv.IClass#destroyMethod(String)
	 */
	@Override
	public void destroyMethod(String name) throws JavaL1RuntimeException {
	}

	/**
	 * @see wv.IClass#getProperties()
	 */
	@Override
	public Collection getProperties() throws JavaL1RuntimeException {
		// With no argument, inherited properties are included.
		return getProperties(true);
	}
	/**
	 * @param showInherit
	 * @see wv.IClass#getProperties(boolean)
	 */
	@Override
	public Collection getProperties(boolean showInherit) throws JavaL1RuntimeException {
		// Returns null, not an empty Collection, so callers must check for null.
		return null;
	}

	/**
	 * @param name
	 * @see wv.IClass#createProperty(String)
	 */
	@Override
	public IProperty createProperty(String name) throws JavaL1RuntimeException {
		return null;
	}

	/**
	 * @param name
	 * @see wv.IClass#findProperty(String)
	 */
	@Override
	public IProperty findProperty(String name) throws JavaL1RuntimeException {
		return null;
	}

	/**
	 * @param name
	 * @see wv.IClass#destroyProperty(String)
	 */
	@Override
	public void destroyProperty(String name) throws JavaL1RuntimeException {
	}

	/**
	 * @see wv.IClass#getSubs()
	 */
	@Override
	public Collection getSubs() throws JavaL1RuntimeException {
		// Returns null, not an empty Collection.
		return null;
	}

	/**
	 * @see wv.IClass#getSupers()
	 */
	@Override
	public Collection getSupers() throws JavaL1RuntimeException {
		// Returns null, not an empty Collection.
		return null;
	}

	/**
	 * @see wv.IClass#getInterfaces()
	 */
	@Override
	public Collection getInterfaces() throws JavaL1RuntimeException {
		// Returns null, not an empty Collection.
		return null;
	}

	/**
	 * @param name
	 * @see wv.IClass#destroyAssociation(String)
	 */
	@Override
	public void destroyAssociation(String name) throws JavaL1RuntimeException {
	}

	/**
	 * @see wv.IClass#getAssociations()
	 */
	@Override
	public Collection getAssociations() throws JavaL1RuntimeException {
		// Returns null, not an empty Collection.
		return null;
	}
	/**
	 * @param showInherit
	 * @see wv.IClass#getAssociations(boolean)
	 */
	@Override
	public Collection getAssociations(boolean showInherit) throws JavaL1RuntimeException {
		return null;
	}

}
