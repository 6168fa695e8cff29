package android.gov.nist.core

/** The R8 name of the app's JSON reader (members ε, pϳχ, іx, γ). */
typealias u3c2 = JsonScanner
