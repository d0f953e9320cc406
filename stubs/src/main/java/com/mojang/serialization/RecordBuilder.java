// Part of the stand-in for the game.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the fields of a map value while it is encoded. */
public class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<String, T> fields = new LinkedHashMap<>();
    private DataResult<?> error;

    public RecordBuilder(DynamicOps<T> ops) { this.ops = ops; }

    public DynamicOps<T> ops() { return ops; }

    public RecordBuilder<T> add(String key, T value) { fields.put(key, value); return this; }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.resultOrPartial().ifPresent(v -> fields.put(key, v));
        // Only the first failing field's error is kept here, whereas the library's builder joins
        // the messages of every failed field.
        if (value.isError() && error == null) error = value;
        return this;
    }

    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
        if (result.isError() && error == null) error = result;
        return this;
    }

    public DataResult<T> build(T prefix) {
        DataResult<T> out = DataResult.success(prefix);
        for (Map.Entry<String, T> e : fields.entrySet())
            out = out.flatMap(p -> ops.mergeToMap(p, ops.createString(e.getKey()), e.getValue()));
        if (fields.isEmpty() && prefix.equals(ops.empty())) out = DataResult.success(ops.emptyMap());
        if (error != null) {
            DataResult<?> failed = error;
            T partial = out.resultOrPartial().orElse(prefix);
            return DataResult.error(() -> failed.errorMessage().orElse("error"), partial);
        }
        return out;
    }
}
