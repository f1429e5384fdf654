// Stand-in for the repackaged Cognito credentials provider (com.pelnorix.logging.sdkamazonaws),
// which can't be had here: sign-in is a plain stand-in that accepts any identity pool.
package com.pelnorix.logging.sdkamazonaws.auth

import android.content.Context
import com.pelnorix.logging.sdkamazonaws.regions.Regions

class CognitoCachingCredentialsProvider(
    context: Context,
    identityPoolId: String,
    region: Regions
)
