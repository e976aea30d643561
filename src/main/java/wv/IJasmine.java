/*
 * Empty marker interface that Jasmine implements; it declares no methods.
 */
package wv;


public interface IJasmine 
{
}
