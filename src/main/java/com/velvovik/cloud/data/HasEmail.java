/*
 * Lets a type expose an email address through one getter.
 */
package com.velvovik.cloud.data;

public interface HasEmail {
    String getEmail();
}
