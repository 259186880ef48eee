package com.elbefen.framework.android.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import org.apache.commons.lang3.builder.ToStringBuilder
import org.apache.commons.lang3.builder.ToStringStyle
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer
import java.util.Objects

class SensitivityLevel : Parcelable{

    var name: String? = null

    var sensitivity:Double = 0.0

    var alpha:Double = 0.0

    /**
     * The argument order is alpha before sensitivity, unlike the Parcel and XML order, where
     * sensitivity comes first.
     */
    constructor(name: String, alpha: Double, sensitivity: Double) {
        this.name = name
        this.sensitivity = sensitivity
        this.alpha = alpha
    }

    constructor(p: Parcel) {
        name = p.readString()
        sensitivity = p.readDouble()
        alpha = p.readDouble()
    }
    constructor() {

    }

    override fun equals(other: Any?): Boolean {

        // Starts from identity equality, then also accepts another SensitivityLevel with the same
        // name and matching sensitivity and alpha.
        var ret = super.equals(other)

        if (other is SensitivityLevel) {
            if (other.name == this.name &&
                    equalSensitivityLevel(other.sensitivity, other.alpha)) {
                ret = true
            }
        }

        return ret
    }

    // Built from the same fields as equals compares; Double's hash agrees with compareTo.
    override fun hashCode(): Int = Objects.hash(name, sensitivity, alpha)

    /**
     * Indicates whether some other object is "equal to" this one based on its sensitivity and alpha value.
     *
     * @param sensitivity
     * @param alpha
     * @return
     * true if this object has the same sensitivity and alpha value as the arguments;
     * false otherwise.
     */
    fun equalSensitivityLevel(sensitivity: Double, alpha : Double) : Boolean {

        // Double.compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // For example, two levels whose alpha is NaN still compare equal here.
        val sens_comp = this.sensitivity.compareTo(sensitivity)
        val alpha_comp = this.alpha.compareTo(alpha)

        return sens_comp == 0 && alpha_comp == 0
    }

    /**
     * Indicates whether some other object is "equal to" this one based on its sensitivity
     * and alpha value then the SensitivityLevel passed onto the function.
     *
     * @param obj the reference SensitivityLevel with which to compare.
     * @return
     * true if this object is having the same sensitivity and alpha value as the obj argument;
     * false otherwise.
     */
    fun equalSensitivityLevel(obj: SensitivityLevel) : Boolean {
        return equalSensitivityLevel(obj.sensitivity, obj.alpha)
    }

    override fun toString(): String {
        val styleToUse = ToStringStyle.DEFAULT_STYLE
        // The reflection output lists every field, so new fields show up here without changes.
        return ToStringBuilder.reflectionToString(this, styleToUse)
    }

    /**
     * Fields are written as name, sensitivity, alpha, and the Parcel constructor reads them back
     * in that same order, so both must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeDouble(sensitivity)
        dest.writeDouble(alpha)
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object {
        /**
         * Creates sensitivity levels from a [Parcel].
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SensitivityLevel> = object : Parcelable.Creator<SensitivityLevel> {
            override fun createFromParcel(p: Parcel): SensitivityLevel {
                return SensitivityLevel(p)
            }

            override fun newArray(size: Int): Array<SensitivityLevel?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Creates sensitivity levels from a [Parcel]; the class loader variant returns null.
         */
        val CLASS_LOADER_CREATOR: Parcelable.ClassLoaderCreator<SensitivityLevel> = object : Parcelable.ClassLoaderCreator<SensitivityLevel> {
            override fun createFromParcel(source: Parcel): SensitivityLevel {
                return SensitivityLevel(source)
            }

            override fun newArray(size: Int): Array<SensitivityLevel?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel, loader: ClassLoader): SensitivityLevel? {
                return null
            }
        }

        /** Used for unmarshalling information to and from xml format **/

        private const val TAG_ENTRY_MOTION_DETECT_LEVEL = "level"

        private const val TAG_ENTRY_MOTION_DETECT_LEVEL_NAME = "name"

        private const val TAG_ENTRY_MOTION_DETECT_LEVEL_ALPHA = "alpha"

        private const val TAG_ENTRY_MOTION_DETECT_LEVEL_SENSITIVITY = "sensitivity"

        /**
         * Read a any number of [sensitivity level][SensitivityLevel] elements from the XML structure.
         *
         * @param parser
         * The parser containing the XML representation of the desired [sensitivity level][SensitivityLevel] objects.
         *
         * @param encapsulatingTag
         * A string name of the tag indicating which tag the sensitivity levels are contained in.
         *
         * @return
         * `List<SensitivityLevel>` as specified by the XML element.
         *
         * @see org.xmlpull.v1.XmlPullParser
         */
        fun readListFromXml(parser: XmlPullParser, encapsulatingTag: String): List<SensitivityLevel> {
            val ret = ArrayList<SensitivityLevel>()

            // Precondition: the parser must sit on the encapsulating start tag, matched ignoring
            // case. Otherwise an empty list is returned and the parser is not advanced.
            if (!parser.name.equals(encapsulatingTag, true)) {
                Log.i( "SensitivityLevel",
                        "the xml doesn't start with <" + encapsulatingTag + ">  No SensitivityLevel" + "was found")
            } else {
                parser.next()
                var eventType = parser.getEventType()
                var name = parser.name
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.END_DOCUMENT -> {
                            Log.w( "SensitivityLevel", "Xml file is corrupted, </" + encapsulatingTag + "> wasn't found")
                        }
                        // readFromXml leaves the parser on the closing level tag, so the next()
                        // below moves past that entry.
                        XmlPullParser.START_TAG -> if (name.equals(TAG_ENTRY_MOTION_DETECT_LEVEL, true)) {
                            val entry = readFromXml(parser)
                            if (entry != null) {
                                ret.add(entry)
                            }
                        }
                        XmlPullParser.END_TAG
                        -> if (name.equals(encapsulatingTag, true)) {
                            // Returns with the parser on the closing encapsulating tag. If the
                            // document ends first, the entries read so far are returned.
                            return ret
                        }
                    }
                    eventType = parser.next()
                    name = parser.name
                }
            }

            return ret
        }

        /**
         * Read a [sensitivity level][SensitivityLevel] from the XML structure.
         *
         * @param parser
         * The parser containing the XML representation of the desired [sensitivity level][SensitivityLevel] object.
         *
         * @return
         * [Single SensitivityLevel][SensitivityLevel] as defined by the XML element or null if no [sensitivity level][SensitivityLevel] could be found.
         *
         * @see org.xmlpull.v1.XmlPullParser
         */
        fun readFromXml(parser: XmlPullParser): SensitivityLevel? {
            var ret: SensitivityLevel? = null

            // Same precondition on a level start tag, else null. Child tags may come in any order,
            // and unknown ones are skipped. Fields missing from the XML keep their defaults: a
            // null name and 0.0 values.
            if (!parser.name.equals(TAG_ENTRY_MOTION_DETECT_LEVEL, true)) {
                Log.i("SensitivityLevel", "the xml doesn't start with <$TAG_ENTRY_MOTION_DETECT_LEVEL> so no SensitivityLevel" + "was found")
            } else {
                ret = SensitivityLevel()
                parser.next()
                var eventType = parser.getEventType()
                var name = parser.name
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.END_DOCUMENT -> {
                            Log.w("SensitivityLevel", "Xml file is corrupted, </$TAG_ENTRY_MOTION_DETECT_LEVEL> wasn't found")
                        }
                        XmlPullParser.START_TAG -> if (name.equals(TAG_ENTRY_MOTION_DETECT_LEVEL_NAME, true)) {
                            ret.name = parser.nextText()
                        } else if (name.equals(TAG_ENTRY_MOTION_DETECT_LEVEL_SENSITIVITY, true)) {
                            // nextText leaves the parser on this element's end tag. parseDouble
                            // throws NumberFormatException on non-numeric text.
                            ret.sensitivity = java.lang.Double.parseDouble(parser.nextText())
                        } else if (name.equals(TAG_ENTRY_MOTION_DETECT_LEVEL_ALPHA, true)) {
                            ret.alpha = java.lang.Double.parseDouble(parser.nextText())
                        }
                        XmlPullParser.END_TAG
                        -> if (name.equals(TAG_ENTRY_MOTION_DETECT_LEVEL, true)) {
                            return ret
                        }
                    }
                    eventType = parser.next()
                    name = parser.name
                }
            }

            return ret

        }

    }

    /**
     * Writes name, sensitivity and alpha in that order with no namespace. Double.toString gives
     * text such as "0.25", which readFromXml parses back. A null name is left out, which
     * readFromXml reads back as null.
     */
    fun writeToXml(xmlSerializer: XmlSerializer) {


        xmlSerializer.startTag("", TAG_ENTRY_MOTION_DETECT_LEVEL)

        if (name != null) {
            xmlSerializer.startTag("", TAG_ENTRY_MOTION_DETECT_LEVEL_NAME)
            xmlSerializer.text(name)
            xmlSerializer.endTag("", TAG_ENTRY_MOTION_DETECT_LEVEL_NAME)
        }

        xmlSerializer.startTag("", TAG_ENTRY_MOTION_DETECT_LEVEL_SENSITIVITY)
        xmlSerializer.text(sensitivity.toString())
        xmlSerializer.endTag("", TAG_ENTRY_MOTION_DETECT_LEVEL_SENSITIVITY)

        xmlSerializer.startTag("", TAG_ENTRY_MOTION_DETECT_LEVEL_ALPHA)
        xmlSerializer.text(alpha.toString())
        xmlSerializer.endTag("", TAG_ENTRY_MOTION_DETECT_LEVEL_ALPHA)

        xmlSerializer.endTag("", TAG_ENTRY_MOTION_DETECT_LEVEL)

    }

}
