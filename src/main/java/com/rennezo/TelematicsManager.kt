/*
 * Declares TelematicsManager as an empty class with no members.
 */
package com.rennezo

class TelematicsManager
