/*
 * Declares a property descriptor; it adds nothing to IDescriptor.
 */
package wv;

public interface IProperty extends IDescriptor
{
}
