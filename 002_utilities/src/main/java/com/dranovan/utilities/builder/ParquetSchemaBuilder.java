/*
 * Turns field names and type strings into a Parquet MessageType. Each addField call maps one type
 * string to a primitive type, with a logical annotation where needed, and appends it; build wraps
 * all fields gathered so far into a message named schema. Decimals are matched by pattern before
 * the switch, since their precision and scale vary, and any other unknown type throws
 * IllegalArgumentException.
 */
package com.dranovan.utilities.builder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Types;

/**
 * Builds a Parquet schema from field names and type strings: int32, date (int32 days), int64,
 * timestamp (int64 microseconds), double, float, boolean, decimal(p,s) (fixed_len_byte_array) and
 * string (binary).
 */
public class ParquetSchemaBuilder {
    /**
     * Matches the lowercased type only as a whole, such as decimal(10,2) or decimal(10, 2), with
     * spaces allowed only after the comma.
     */
    private static final Pattern DECIMAL = Pattern.compile("decimal\\((\\d+),\\s*(\\d+)\\)");

    private final List<Type> fields = new ArrayList<>();

    public ParquetSchemaBuilder addField(String name, String type, boolean required) {
        // The required flag sets the repetition for every type, decimals included.
        Type.Repetition repetition = required ? Type.Repetition.REQUIRED : Type.Repetition.OPTIONAL;
        // Case and surrounding spaces are ignored, so " Int64 " is accepted; the untouched string
        // is kept for the error message.
        String lowerType = type.trim().toLowerCase();
        Matcher decimal = DECIMAL.matcher(lowerType);
        if (decimal.matches()) {
            int precision = Integer.parseInt(decimal.group(1));
            int scale = Integer.parseInt(decimal.group(2));
            // The fewest bytes whose two's complement holds every unscaled value of that precision
            int length = BigInteger.TEN.pow(precision).subtract(BigInteger.ONE).bitLength() / 8 + 1;
            // For precision 10 the largest unscaled value 9999999999 needs 34 bits, so length is
            // 34 / 8 + 1 = 5 bytes; decimalType takes scale first, then precision.
            fields.add(Types.primitive(PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY, repetition).length(length)
                    .as(LogicalTypeAnnotation.decimalType(scale, precision)).named(name));
            return this;
        }
        Types.PrimitiveBuilder<PrimitiveType> field;
        switch (lowerType) {
            case "int32":
                field = Types.primitive(PrimitiveTypeName.INT32, repetition);
                break;
            case "date":
                field = Types.primitive(PrimitiveTypeName.INT32, repetition).as(LogicalTypeAnnotation.dateType());
                break;
            case "int64":
                field = Types.primitive(PrimitiveTypeName.INT64, repetition);
                break;
            case "timestamp":
                field = Types.primitive(PrimitiveTypeName.INT64, repetition)
                        .as(LogicalTypeAnnotation.timestampType(true, LogicalTypeAnnotation.TimeUnit.MICROS));
                break;
            case "double":
                field = Types.primitive(PrimitiveTypeName.DOUBLE, repetition);
                break;
            case "float":
                field = Types.primitive(PrimitiveTypeName.FLOAT, repetition);
                break;
            case "boolean":
                field = Types.primitive(PrimitiveTypeName.BOOLEAN, repetition);
                break;
            case "string":
                field = Types.primitive(PrimitiveTypeName.BINARY, repetition).as(LogicalTypeAnnotation.stringType());
                break;
            default:
                throw new IllegalArgumentException("Unsupported type for field " + name + ": " + type);
        }
        fields.add(field.named(name));
        return this;
    }

    /**
     * Fields keep the order in which addField appended them.
     */
    public MessageType build() {
        return new MessageType("schema", fields);
    }
}
