/*
 * Build failure thrown when the task's input or configuration fails validation.
 */
package com.google.firebase.crash.plugin.exceptions;

import org.gradle.api.GradleException;

public class InvalidInputException extends GradleException{

  public InvalidInputException(String message){
    super(message);
  }

}
