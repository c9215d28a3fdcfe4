/*
 * Empty package-private class with no fields or methods.
 */
package com.draratro.drbd.reader.servicenwif;

class HandleSystemConfiguration$SyncXmlTags{

}
