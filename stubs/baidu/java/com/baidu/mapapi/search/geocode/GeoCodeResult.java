// Stand-in for the Baidu search SDK: the answer to an address search (the stand-in makes none).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Empty, unlike the SDK's, which carries location and address.
 */
public class GeoCodeResult extends SearchResult {
}
