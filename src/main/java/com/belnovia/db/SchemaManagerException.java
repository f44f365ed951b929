/*
 * Unchecked exception for schema update failures that can carry the per-script results gathered
 * before the failure; only the constructor taking that list sets it, so it is otherwise null.
 */
package com.belnovia.db;

import java.util.List;

public class SchemaManagerException extends RuntimeException {

    List<SchemaManager.SchemaResult> schemaResults;

    public SchemaManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public SchemaManagerException(String message) {
        super(message);
    }

    public SchemaManagerException(Throwable cause) {
        super(cause);
    }

    public SchemaManagerException(String message,
            List<SchemaManager.SchemaResult> schemaResults) {
        super(message);
        this.schemaResults = schemaResults;
    }

    public List<SchemaManager.SchemaResult> getSchemaResults() {
        return schemaResults;
    }
}
