// Stand-in for the agent's API: the real agent supplies this type; it is not shipped.
package com.wily.util.resource;

/**
 * A resource the agent was configured from.
 */
public interface IResource {

    /** @return whether the resource is a file */
    boolean IResource_isFileResource();

    /** @return the file's path */
    String IResource_getLocation();
}
