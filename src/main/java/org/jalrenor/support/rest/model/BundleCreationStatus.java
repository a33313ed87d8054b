/*
 * Outcome written into a bundle manifest; SUCCESS is the only value.
 */
package org.jalrenor.support.rest.model;

public enum BundleCreationStatus {
    SUCCESS
}
