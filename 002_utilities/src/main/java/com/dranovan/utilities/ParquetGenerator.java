/*
 * Writes a list of objects to a Snappy-compressed Parquet file whose columns come from a
 * Properties map of column name to type string. buildParquetWithDefinedSchema turns the properties
 * into a MessageType through ParquetSchemaBuilder and opens a writer that overwrites the output
 * path. For each object it fills one Group through writeObjectToGroup, which reads the object's
 * private "dataMap" by reflection and converts each column's value to that column's primitive
 * type. Decimal columns stored as fixed-length byte arrays go through processBigDecimal. On
 * Windows, the Hadoop home is set up before the writer is built.
 */
package com.dranovan.utilities;

import com.dranovan.utilities.builder.ParquetSchemaBuilder;
import com.dranovan.utilities.utils.HadoopUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

public class ParquetGenerator implements ParquetWriter {
    @Override
    public <T> void buildParquetWithDefinedSchema(
            List<Object> objects, Properties parquetSchema, String outputPath) throws Exception {
        // stringPropertyNames also returns keys that exist only in the Properties' defaults. The
        // HashMap has no fixed iteration order, so the schema's column order need not match the
        // order of the properties source.
        Map<String, String> schemaMap = new HashMap<>();

        for (String key : parquetSchema.stringPropertyNames()) {
            schemaMap.put(key, parquetSchema.getProperty(key));
        }

        // Build Parquet schema
        ParquetSchemaBuilder schemaBuilder = new ParquetSchemaBuilder();
        for (Map.Entry<String, String> entry : schemaMap.entrySet()) {
            String fieldName = entry.getKey();
            String fieldType = entry.getValue();
            schemaBuilder.addField(fieldName, fieldType, false);
        }

        MessageType schema = schemaBuilder.build();
        Configuration conf = new Configuration();

        // Set up configuration and output path
        Path outputFilePath = new Path(outputPath);
        SimpleGroupFactory groupFactory = new SimpleGroupFactory(schema);

        // Hadoop needs winutils.exe when running on Windows
        String os = System.getProperty("os.name").toLowerCase();
        // This runs before writerBuilder.build(), so hadoop.home.dir is already set when the
        // writer and its file system are created.
        if (os.contains("win")) {
            HadoopUtils.setupHadoopHome();
        }

        ExampleParquetWriter.Builder writerBuilder =
                ExampleParquetWriter.builder(outputFilePath)
                        .withConf(conf)
                        .withCompressionCodec(CompressionCodecName.SNAPPY)
                        .withWriteMode(ParquetFileWriter.Mode.OVERWRITE)
                        .withType(schema);

        // Write the schema and any data objects to ensure metadata includes the schema
        try (org.apache.parquet.hadoop.ParquetWriter<Group> writer = writerBuilder.build()) {
            // With null or empty input, one group with no values set is written, so the file holds
            // a single record rather than none.
            if (objects == null || objects.isEmpty()) {
                // If no objects are provided, ensure the schema is still written to metadata
                writer.write(groupFactory.newGroup()); // Write an empty group
            } else {
                for (Object obj : objects) {
                    Group group = groupFactory.newGroup();

                    // Use schema to receive values from objects
                    writeObjectToGroup(obj, group, schema);

                    writer.write(group);
                }
            }
        }
    }

    /**
     * Each object's own class must declare a field named dataMap holding a Map<String, Object>;
     * getDeclaredField does not search superclasses, so otherwise NoSuchFieldException is thrown.
     * Missing or null entries are skipped, leaving that column unset. For int32 and int64 columns,
     * values of an unmatched Java type are also skipped without error.
     */
    private void writeObjectToGroup(Object obj, Group group, MessageType schema) throws IllegalAccessException, NoSuchFieldException {
        Field dataMapField = obj.getClass().getDeclaredField("dataMap");
        dataMapField.setAccessible(true);
        Map<String, Object> dataMap = (Map<String, Object>) dataMapField.get(obj);

        for (Type type : schema.getFields()) {
            String key = type.getName();
            Object value = dataMap.get(key);
            if (value == null) continue;

            // The primitive type name is lowercased, e.g. FIXED_LEN_BYTE_ARRAY becomes
            // "fixed_len_byte_array". asPrimitiveType fails on a nested group column, so only flat
            // schemas are handled.
            String parquetType = type.asPrimitiveType().getPrimitiveTypeName().name().toLowerCase();

            switch (parquetType) {
                case "int32":
                    if (value instanceof Integer) {
                        group.append(key, (Integer) value);
                    } else if (value instanceof Long) {
                        // intValue keeps only the low 32 bits, e.g. 4294967297L is written as 1.
                        group.append(key, ((Long) value).intValue());
                    } else if (value instanceof Date) {
                        long millis = ((Date) value).getTime();  // Get milliseconds from the date
                        // The date's day in the local time zone, counted from 1970-01-01, e.g.
                        // 1969-12-31 gives -1.
                        int days = (int) Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
                        group.append(key, days);
                    }
                    break;
                case "int64":
                    if (value instanceof Integer) {
                        group.append(key, ((Integer) value).longValue());
                    } else if (value instanceof Long) {
                        group.append(key, (Long) value);
                    } else if (value instanceof Timestamp) {
                        // Timestamp must be tested before Date because it is a subclass of Date.
                        // Milliseconds times 1000 gives microseconds, e.g. 1500 ms becomes
                        // 1500000, and any sub-millisecond nanos are dropped.
                        group.append(key, ((Timestamp) value).getTime() * 1000);
                    } else if (value instanceof Date) {
                        // A plain Date is scaled the same way, to microseconds since the epoch,
                        // not to days as in the int32 branch.
                        group.append(key, ((Date) value).getTime() * 1000);
                    }
                    break;
                case "double":
                    // These casts are unchecked, so a value of another class, such as a Float in a
                    // double column, throws ClassCastException.
                    group.append(key, (Double) value);
                    break;
                case "boolean":
                    group.append(key, (Boolean) value);
                    break;
                case "fixed_len_byte_array":
                    if (value instanceof BigDecimal) {
                        processBigDecimal((BigDecimal) value, type.getLogicalTypeAnnotation(), key, group, type.asPrimitiveType().getTypeLength());
                    } else if (value instanceof Double) {
                        // Going through Double.toString keeps the shortest decimal form, so 0.1
                        // becomes 0.1 rather than the long binary expansion that new
                        // BigDecimal(0.1) would give.
                        BigDecimal bigDecimalValue = new BigDecimal(Double.toString((Double) value));
                        processBigDecimal(bigDecimalValue, type.getLogicalTypeAnnotation(), key, group, type.asPrimitiveType().getTypeLength());
                    } else {
                        throw new IllegalArgumentException("Expected BigDecimal or Double for key: " + key);
                    }
                    break;
                case "float":
                    if (value instanceof BigDecimal bigDecimalValue) {
                        group.append(key, bigDecimalValue.floatValue());
                    } else if (value instanceof Double) {
                        group.append(key, ((Double) value).floatValue());
                    } else if (value instanceof Float) {
                        group.append(key, (Float) value);
                    } else {
                        throw new IllegalArgumentException("Expected BigDecimal, Double, or Float for key: " + key);
                    }
                    break;
                case "binary":
                case "string":
                    // The value is written as its toString text.
                    group.append(key, value.toString());
                    break;
                default:
                    // Type names without a branch here, such as int96, end the whole write with
                    // this exception.
                    throw new IllegalArgumentException("Unsupported Parquet type: " + parquetType);
            }
        }
    }

    /**
     * Encodes the decimal as a big-endian two's complement unscaled integer that fills exactly
     * byteSize bytes. Example with scale 2 and byteSize 4: -1.005 is rounded HALF_UP (away from
     * zero) to -1.01, whose unscaled value is -101. toByteArray gives one byte, 0x9B, which is
     * padded with three 0xFF bytes to FF FF FF 9B. If the unscaled bytes are longer than byteSize,
     * buffer.put throws BufferOverflowException.
     */
    private static void processBigDecimal(BigDecimal bigDecimalValue, LogicalTypeAnnotation logicalTypeAnnotation, String key, Group group, int byteSize) {
        // A column without a DECIMAL annotation, or with no annotation at all, is rejected below.
        if (logicalTypeAnnotation instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation decimalAnnotation) {
            int scale = decimalAnnotation.getScale();
            // Adjust the scale to match the schema
            bigDecimalValue = bigDecimalValue.setScale(scale, RoundingMode.HALF_UP);

            // Get the unscaled value and convert it to a byte array with padding to match the byte size
            byte[] unscaledValue = bigDecimalValue.unscaledValue().toByteArray();

            // Allocate a buffer with the correct size (byte size)
            ByteBuffer buffer = ByteBuffer.allocate(byteSize);

            // Pad the byte array if necessary to fill the Parquet-specified byte size
            int padding = byteSize - unscaledValue.length;
            if (padding > 0) {
                // Sign-extend the two's complement value: 0x00 for positive, 0xFF for negative
                byte[] paddingBytes = new byte[padding];
                if (bigDecimalValue.signum() < 0) {
                    Arrays.fill(paddingBytes, (byte) 0xFF);
                }
                buffer.put(paddingBytes);
            }

            buffer.put(unscaledValue);
            buffer.flip(); // Switch the buffer from writing to reading

            // Write the properly formatted byte array to the group
            group.append(key, Binary.fromConstantByteArray(buffer.array()));
        } else {
            throw new IllegalArgumentException("Expected DECIMAL logical type for key: " + key);
        }
    }
}
