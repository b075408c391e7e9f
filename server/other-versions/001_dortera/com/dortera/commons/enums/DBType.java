/*
 * Names the two database dialects that SqlUtils and SpringUtils switch on when building SQL text.
 */
package com.dortera.commons.enums;

public enum DBType {
    MySQL,
    ORACLE
}
