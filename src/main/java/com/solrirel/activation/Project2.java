package com.solrirel.activation;

/**
 * A file or folder of a project in the workspace; a model's owner.
 */
public interface Project2 {
}
