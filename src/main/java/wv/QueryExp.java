/*
 * Query expression on NamedItem; getExpType returns -1 and findAt returns null for any index.
 */
package wv;

class QueryExp extends NamedItem implements IQueryExp {
	
	public QueryExp() {
				
	}
	
	/**
	 * Implicit super() runs, so var is ignored.
	 */
	public QueryExp(Variant var) throws JavaL1RuntimeException {

	}
	
	public QueryExp(IItem i) throws JavaL1RuntimeException {
		
	}
	
    /* 操作子 */
	public int getExpType() throws JavaL1RuntimeException{
		return -1;
	}

    /* 获取子表达式 */
	public INamedItem findAt(int index) throws JavaL1RuntimeException{
		return null;
	}

}
