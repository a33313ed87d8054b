/*
 * Stand-in for the maker's common library, which is not served: the ID of one node of a service.
 */
package org.jalrenor.primitives;

import lombok.Value;

@Value
public class NodeId {
    String impl;
}
