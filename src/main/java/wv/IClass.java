package wv;

/**
 * Class that represents a class in the system.
 */

public interface IClass extends IMetaObject {

	/**
	 * Retrieves methods of a class.
	 * @return A Collection of Method objects.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public Collection getMethods() throws JavaL1Exception;

	/**
	 * Retrieves methods of a class.
	 * @param showInherit Indicates if inheritance should be followed.
	 * @return A Collection of Method objects.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public Collection getMethods(boolean showInherit) throws JavaL1Exception;

	/**
	 * Adds a new method to the class.
	 * @param name Name of the method.
	 * @return The newly created Method object.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public IMethod createMethod(String name) throws JavaL1Exception;

	/**
	 * Finds a Method in the class.
	 * @param name Name of the method.
	 * @return A Method Object.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public IMethod findMethod(String name) throws JavaL1Exception;

	/**
	 * Remove a Method from the class.
	 * @param name Name of the method.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public void destroyMethod(String name) throws JavaL1Exception;
	/**
	 * Retrieves properties of the class.
	 * @return A Collection of Property objects.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public Collection getProperties() throws JavaL1Exception;

	/**
	 * Retrieves properties of the class.
	 * @param showInherit Indicates if inheritance should be followed.
	 * @return A Collection of Property Objects.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public Collection getProperties(boolean showInherit) throws JavaL1Exception;

	/**
	 * Adds a new property to the class.
	 * @param name Name of the Property.
	 * @return The newly created Property.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public IProperty createProperty(String name) throws JavaL1Exception;

	/**
	 * Finds a property in the class.
	 * @param name Name of the Property.
	 * @return The Property found.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public IProperty findProperty(String name) throws JavaL1Exception;

	/**
	 * Removes a property from the class.
	 * @param name Name of the Property.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public void destroyProperty(String name) throws JavaL1Exception;

	/**
	 * Retrieves a list of child classes.
	 * @return A Collection of Specials.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public Collection getSubs() throws JavaL1Exception;

	/**
	 * Retrieves a list of parent Classes.
	 * @return A Collection of Generals.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public Collection getSupers() throws JavaL1Exception;

	/**
	 * Retrieves a list of interfaces implemented by the class.
	 * @return A Collection of Interfaces.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public Collection getInterfaces() throws JavaL1Exception;

	/**
	 * Removes an Association from the class.
	 * @param name Name of the association.
	 * @throws JavaL1Exception A JavaL1 related exception
	 */
	public void destroyAssociation(String name) throws JavaL1Exception;

	/**
	 * Retrieves a list of associations for the Class.
	 * @return A Collection of Associations.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public Collection getAssociations() throws JavaL1Exception;

	/**
	 * Retrieves a list of associations for the Class.
	 * @param showInherit Indicates if inheritance should be followed.
	 * @return A Collection of Associations.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public Collection getAssociations(boolean showInherit) throws JavaL1Exception;

}
