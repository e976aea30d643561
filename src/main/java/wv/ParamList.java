/*
 * Parameter list built on NamedCollection; both converting constructors only delegate to it.
 */
package wv;

class ParamList extends NamedCollection implements IParamList
{
	public ParamList() {
		
	}

	public ParamList(Variant var) throws JavaL1RuntimeException {
		super(var);

	}

	public ParamList(IItem item) throws JavaL1RuntimeException {
		super(item);
	}
}
