/*
 * Marker types for a resolution context and for a resolved value.
 */
package values

interface ResolveContext

interface ResolvedValue
