/*
 * Names the two ways a request parameter can be attached: as HTTP headers or as URL query
 * parameters.
 */
package com.draratro.drbd.reader.activation;

public enum ParamPlacement
{

    IncludeAsHttpHeaders, IncludeAsHttpQueryParams;
}
