// Stand-in for the uni-app UTS runtime's Map: a plain hash map.
package io.dcloud.uts;

import java.util.HashMap;

public class Map<K, V> extends HashMap<K, V> {
}
