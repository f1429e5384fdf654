// Stand-in for the repackaged region enum (com.pelnorix.logging.sdkamazonaws): only the
// region the code names.
package com.pelnorix.logging.sdkamazonaws.regions

enum class Regions {
    US_EAST_2
}
