package com.dranovan.utilities;

import java.util.List;
import java.util.Properties;

/**
 * Writes row objects to a Parquet file at outputPath, with a schema of field names (keys) and type
 * strings (values).
 */
public interface ParquetWriter {
    <T> void buildParquetWithDefinedSchema(List<Object> objects, Properties parquetSchema, String outputPath)
            throws Exception;
}
