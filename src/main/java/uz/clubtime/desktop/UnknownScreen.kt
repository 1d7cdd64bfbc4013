package uz.clubtime.desktop

// Fallback for a key with no registered entry.
internal val UnknownScreen: (Any) -> Nothing = {
    error("Unknown screen $it")
}
