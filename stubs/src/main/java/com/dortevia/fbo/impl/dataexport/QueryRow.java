// Stand-in for the host SDK's query result row (the Dranovan server is not here). ParquetGenerator reads
// its declared field dataMap by reflection.
package com.dortevia.fbo.impl.dataexport;

import java.util.Map;

public class QueryRow {
    private final Map<String, Object> dataMap;

    public QueryRow(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }
}
