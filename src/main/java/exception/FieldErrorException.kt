package exception

/**
 * The server rejected form fields: errors maps each field to its message.
 */
class FieldErrorException(val errors: Map<String, String>) : Exception(errors.toString())
