/*
 * Package-private IMetaObject implementation layered on ObjectImpl, adding the hint methods. Its
 * IItem and Variant constructors run only ObjectImpl's no-argument constructor and keep nothing
 * from their argument.
 */
package wv;


class MetaObject extends ObjectImpl implements IMetaObject
{
	
			public MetaObject()
			{
			}
			
			public MetaObject(IItem itemObj) throws JavaL1RuntimeException
			{
			}
	
			public MetaObject(Variant aVariant) throws JavaL1RuntimeException
			{
			}
			
	public Collection 	getHints() throws JavaL1RuntimeException
			{
				return null;
			}

	public Variant 		getHint(String descriptorName) throws JavaL1RuntimeException
			{
				return null;
			}
			
	public void 		setHint(String descriptorName) throws JavaL1RuntimeException
			{
			}

	public void 		setHint(String descriptorName, Variant value) throws JavaL1RuntimeException
			{
			}

	public void 		removeHint(String descriptorName) throws JavaL1RuntimeException
			{
			}
}
