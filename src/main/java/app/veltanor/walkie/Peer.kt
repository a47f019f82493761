package app.veltanor.walkie

/** A person on the channel, as the app sees them. */
data class Peer(
    /** Their radio's session id, so a renamed peer is still the same peer. */
    val session: Long,
    val name: String,
    /** When we last heard from them, by the app's clock. */
    val seen: Long,
    /** Which links they are reachable on. */
    val kinds: Set<Link.Kind>,
    /** Last known distance in metres. Null when unknown. */
    val metres: Int?,
    /** You muted them locally. */
    val muted: Boolean,
    /** They sent voice within the hang time. */
    val talking: Boolean
)
