/*
 * Extends the project-and-info pair with per-factor value sets, stored under an extra "factor" key
 * next to "project" and "info".
 */
package bd.net.cn;

import java.util.Map;

public class DBProjectWithInfoAndFactor extends DBProjectAndInfo {
	
	private static final String FACTOR = "factor";

	private final DBProjectFactorValue factorVal;
	
	
	public DBProjectWithInfoAndFactor(DBProject project, DBProjectInfo info, DBProjectFactorValue factorVal) {
		super(project, info);
		this.factorVal = factorVal;
	}
	
	public DBProjectFactorValue getDBProjectFactorValue( ) {
 		return factorVal;
	}
	

	/**
	 * The map must hold a "factor" submap, whose values are taken as the factor sets.
	 */
	public DBProjectWithInfoAndFactor(Map<String, Object> map) {
		super(map);

		@SuppressWarnings("unchecked")
		Map<String, Object> fm = (Map<String, Object>)map.get(FACTOR);
		factorVal = new DBProjectFactorValue(fm);
	}
	
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put(FACTOR, factorVal.toMap());
		
		return map;
	}

}
