/*
 * Carries only a message; the tests read the server's errorMessage from it.
 */
package exception

class ApiException(message: String) : Exception(message)
