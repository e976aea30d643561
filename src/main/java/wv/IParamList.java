/*
 * Parameter list type: a named collection with no members of its own.
 */
package wv;


public interface IParamList extends INamedCollection
{
}
