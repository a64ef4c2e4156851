/*
 * Writes rows of every supported type through ParquetGenerator and reads them back with the
 * example Group reader, value by value. Further tests check that an empty list still gives a file
 * with the full schema, that an unknown type string is refused, and that the Hadoop home setup
 * places winutils.exe under the temp folder.
 */
package com.dranovan.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranovan.utilities.builder.ParquetSchemaBuilder;
import com.dranovan.utilities.utils.HadoopUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParquetGeneratorTest {
    @TempDir
    Path tempDir;

    /**
     * Has the same private dataMap field as QueryRow, so the generator is tested without the
     * host's row class.
     */
    static class Row {
        private final Map<String, Object> dataMap = new HashMap<>();
    }

    /**
     * One field per supported type string, nine in all; Properties keeps no order, so values are
     * read back by field name.
     */
    private static Properties schema() {
        Properties schema = new Properties();
        schema.put("i32", "int32");
        schema.put("day", "date");
        schema.put("i64", "int64");
        schema.put("ts", "timestamp");
        schema.put("d", "double");
        schema.put("f", "float");
        schema.put("b", "boolean");
        schema.put("dec", "decimal(10,2)");
        schema.put("s", "string");
        return schema;
    }

    private static List<Group> read(String path) throws Exception {
        List<Group> groups = new ArrayList<>();
        try (ParquetReader<Group> reader =
                ParquetReader.builder(new GroupReadSupport(), new org.apache.hadoop.fs.Path(path)).build()) {
            for (Group group = reader.read(); group != null; group = reader.read()) {
                groups.add(group);
            }
        }
        return groups;
    }

    @Test
    void writesEachTypeAndLeavesMissingValuesUnset() throws Exception {
        Row full = new Row();
        full.dataMap.put("i32", 7);
        // Local noon on the day before the epoch, which must come back as day -1.
        full.dataMap.put("day", java.util.Date.from(LocalDate.of(1969, 12, 31).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
        full.dataMap.put("i64", 5_000_000_000L);
        // A Timestamp of 1500 ms must be stored as 1,500,000, the microseconds the schema gives
        // timestamp fields.
        full.dataMap.put("ts", new Timestamp(1_500L));
        full.dataMap.put("d", 2.5);
        full.dataMap.put("f", 1.25f);
        full.dataMap.put("b", true);
        // Scale 3 against the schema's 2 tests rounding: -12.345 must come back as -12.35, a tie
        // rounded away from zero.
        full.dataMap.put("dec", new BigDecimal("-12.345"));
        full.dataMap.put("s", "text");
        Row partial = new Row();
        partial.dataMap.put("i32", 8);
        // A double 0.1 for the decimal field must come back as 0.10; every field left out of this
        // row must stay unset.
        partial.dataMap.put("dec", 0.1);
        String path = tempDir.resolve("rows.parquet").toString();

        new ParquetGenerator().buildParquetWithDefinedSchema(List.of(full, partial), schema(), path);

        List<Group> groups = read(path);
        assertEquals(2, groups.size());
        Group first = groups.get(0);
        assertEquals(7, first.getInteger("i32", 0));
        assertEquals(-1, first.getInteger("day", 0));
        assertEquals(5_000_000_000L, first.getLong("i64", 0));
        assertEquals(1_500_000L, first.getLong("ts", 0));
        assertEquals(2.5, first.getDouble("d", 0));
        assertEquals(1.25f, first.getFloat("f", 0));
        assertTrue(first.getBoolean("b", 0));
        // Decodes the fixed-length bytes as a big-endian two's complement unscaled value, then
        // applies scale 2.
        assertEquals(new BigDecimal("-12.35"),
                new BigDecimal(new BigInteger(first.getBinary("dec", 0).getBytes()), 2));
        assertEquals("text", first.getString("s", 0));
        Group second = groups.get(1);
        assertEquals(8, second.getInteger("i32", 0));
        assertEquals(new BigDecimal("0.10"),
                new BigDecimal(new BigInteger(second.getBinary("dec", 0).getBytes()), 2));
        // A repetition count of 0 means the optional field was written as null, not as an empty
        // string.
        assertEquals(0, second.getFieldRepetitionCount("s"));
    }

    @Test
    void emptyListStillWritesTheSchema() throws Exception {
        String path = tempDir.resolve("empty.parquet").toString();

        new ParquetGenerator().buildParquetWithDefinedSchema(new ArrayList<>(), schema(), path);

        try (ParquetFileReader reader = ParquetFileReader.open(
                HadoopInputFile.fromPath(new org.apache.hadoop.fs.Path(path), new org.apache.hadoop.conf.Configuration()))) {
            // The column must equal an optional string built by ParquetSchemaBuilder, so the
            // generator writes fields as optional.
            assertEquals(new ParquetSchemaBuilder().addField("s", "string", false).build().getType("s"),
                    reader.getFileMetaData().getSchema().getType("s"));
            // All nine schema entries must be present though no row was written.
            assertEquals(9, reader.getFileMetaData().getSchema().getFieldCount());
        }
    }

    @Test
    void unknownTypeIsRefused() {
        // money matches neither a switch case nor the decimal pattern.
        assertThrows(IllegalArgumentException.class, () -> new ParquetSchemaBuilder().addField("x", "money", false));
    }

    @Test
    void hadoopHomeHoldsWinutils() {
        HadoopUtils.setupHadoopHome();

        File home = new File(System.getProperty("java.io.tmpdir"), "hadoop");
        // hadoop.home.dir must name a hadoop folder inside java.io.tmpdir.
        assertEquals(home.getAbsolutePath(), System.getProperty("hadoop.home.dir"));
        assertTrue(new File(home, "bin/winutils.exe").isFile());
    }
}
