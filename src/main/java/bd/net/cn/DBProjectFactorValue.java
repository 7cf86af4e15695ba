/*
 * Gathers, for each factor name, the distinct values seen across a project's samples, and converts
 * that table to and from a map whose values are the sets themselves.
 */
package bd.net.cn;

import app.util.TextUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBProjectFactorValue {
	private Map<String,Set<String>> factorValMap;
	
	/**
	 * Values that are null or only whitespace are skipped, but kept values are stored untrimmed,
	 * so " a" and "a" count as two values. A key's set is created on its first usable value.
	 */
	public DBProjectFactorValue( List<DBSample> samples ) {
		factorValMap = new HashMap<String,Set<String>>();
		for (DBSample sample : samples) {
			for (String key : sample.factors.keySet()) {
				String val = sample.factors.get(key);
				if(val != null && !"".equals(val.trim())) {
					Set<String> curSet = factorValMap.get(key); 
					if(curSet == null) {
						curSet = new HashSet<String>();
						factorValMap.put(key, curSet);
					}
		
					curSet.add(val);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public DBProjectFactorValue( Map<String, Object> projectFactorMap ) {
		factorValMap = new HashMap<String,Set<String>>();
		for( Map.Entry<String, Object> e : projectFactorMap.entrySet()) {
            factorValMap.put(e.getKey(), (Set<String>)e.getValue());
        }
	}
	
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		for( Map.Entry<String, Set<String>> e : factorValMap.entrySet()) {
            map.put(e.getKey(), e.getValue());
        }
		return map;
	}
	
	/**
	 * Returns null when there are no factors. Otherwise it writes one "key: values" line per
	 * factor, with the values joined by TextUtil.joinObjects using a comma, in hash iteration
	 * order.
	 */
	public String toString() {
	    if(factorValMap == null || factorValMap.isEmpty()) {
	        return null;
	    }
	    else {
	        StringBuffer buf = new StringBuffer();
	        for (Map.Entry<String, Set<String>> e : factorValMap.entrySet()) {
                buf.append(e.getKey());
                buf.append(": ");
                Set<String> v = e.getValue();
                buf.append(TextUtil.joinObjects(v, ","));
                buf.append("\n");
            }
	        return buf.toString();
	    }
	}
	
}
