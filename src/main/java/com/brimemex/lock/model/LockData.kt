/*
 * Models one lock as a Room row, a data-binding observable and a Parcelable at once. Each public
 * bindable property starts from its constructor twin, and its setter writes both copies before
 * notifying listeners by BR id. The two copies therefore stay equal as long as changes go through
 * the setters. Runtime-only properties have plain setters that notify listeners and nothing else.
 */
package com.brimemex.lock.model

import android.os.Parcel
import android.os.Parcelable
import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.brimemex.lock.BR
import java.util.UUID

/**
 * Each bindable property has a private constructor twin holding the value that equals, hashCode,
 * writeToParcel and the locks_table columns read. Runtime-only state (connection, rssi, battery, OTA, pairing, proximity)
 * has no twin, so it is never compared, hashed, parcelled or stored.
 */
@Entity(tableName = "locks_table")
data class LockData(
    @PrimaryKey
    var id: String = UUID.randomUUID().toString(),

    private var _name: String = "Bauer BLE",
    private var _serialNumber: String = "XXXXXXXX",
    private var _firmwareRevision: String = "x.x.x",
    private var _hardwareRevision: String = "",
    private var _model: String = "",
    private var _powerMode: Int = 0,
    private var _proxModeEnabled: Boolean = false,
    private var _proxModeActivationDistance: Int = 50,

    private var _lastStatusLocked: Boolean = false,
    private var _lastStatusDate: String = "--.--.--",
    private var _lastStatusTime: String = "-:-- --"

) : BaseObservable(), Parcelable {

    /**
     * The backing field feeds the getter and _name feeds equality, hashing and parcelling, so the
     * setter must update both. It notifies on every assignment, even when the value is unchanged.
     */
    @Ignore
    @get:Bindable
    var name = _name
        set(value) {
            field = value
            _name = value
            notifyPropertyChanged(BR.name)
        }

    @Ignore
    @get:Bindable
    var serialNumber = _serialNumber
        set(value) {
            field = value
            _serialNumber = value
            notifyPropertyChanged(BR.serialNumber)
        }

    @Ignore
    @get:Bindable
    var firmwareRevision = _firmwareRevision
        set(value) {
            field = value
            _firmwareRevision = value
            notifyPropertyChanged(BR.firmwareRevision)
        }

    @Ignore
    @get:Bindable
    var hardwareRevision = _hardwareRevision
        set(value) {
            field = value
            _hardwareRevision = value
            notifyPropertyChanged(BR.hardwareRevision)
        }

    @Ignore
    @get:Bindable
    var model = _model
        set(value) {
            field = value
            _model = value
            notifyPropertyChanged(BR.model)
        }

    @Ignore
    @get:Bindable
    var powerMode = _powerMode
        set(value) {
            // The field is always overwritten. The change check compares against the twin, which
            // holds the same value after every set, so assigning the current mode again writes
            // nothing more and raises no event.
            field = value
            // Only notify when the backing constructor value actually changes
            if (_powerMode != value) {
                _powerMode = value
                notifyPropertyChanged(BR.powerMode)
            }
        }

    @Ignore
    @get:Bindable
    var proxModeEnabled = _proxModeEnabled
        set(value) {
            field = value
            _proxModeEnabled = value
            notifyPropertyChanged(BR.proxModeEnabled)
        }

    @Ignore
    @get:Bindable
    var proxModeActivationDistance = _proxModeActivationDistance
        set(value) {
            field = value
            _proxModeActivationDistance = value
            notifyPropertyChanged(BR.proxModeActivationDistance)
        }

    /**
     * This has no twin, so the check compares against the field itself. Setting true twice in a
     * row notifies only once, and the value is lost on parcelling or storage.
     */
    @Ignore
    @get:Bindable
    var proxInRange: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyPropertyChanged(BR.proxInRange)
            }
        }
    
    @Ignore
    @get:Bindable
    var lastStatusLocked = _lastStatusLocked
        set(value) {
            field = value
            _lastStatusLocked = value
            notifyPropertyChanged(BR.lastStatusLocked)
        }

    @Ignore
    @get:Bindable
    var lastStatusDate = _lastStatusDate
        set(value) {
            field = value
            _lastStatusDate = value
            notifyPropertyChanged(BR.lastStatusDate)
        }

    @Ignore
    @get:Bindable
    var lastStatusTime = _lastStatusTime
        set(value) {
            field = value
            _lastStatusTime = value
            notifyPropertyChanged(BR.lastStatusTime)
        }

    /**
     * Data binding derives the BR id from the isConnected getter without its "is" prefix, which is
     * why the event is BR.connected and not BR.isConnected.
     */
    @Ignore
    @get:Bindable
    var isConnected: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.connected)
        }

    /**
     * These are in-memory defaults that hold until the first update. They are never stored or
     * parcelled, so a recreated instance starts from them again.
     */
    @Ignore
    @get:Bindable
    var rssi = -50
        set(value) {
            field = value
            notifyPropertyChanged(BR.rssi)
        }

    @Ignore
    @get:Bindable
    var batteryLevel: Int = 50
        set(value) {
            field = value
            notifyPropertyChanged(BR.batteryLevel)
        }

    /**
     * Each OTA flag is an independent property with no cross-checks, so callers must keep
     * combinations such as active and complete consistent themselves.
     */
    @Ignore
    @get:Bindable
    var otaActive: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.otaActive)
        }

    @Ignore
    @get:Bindable
    var otaAvailable: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.otaAvailable)
        }

    @Ignore
    @get:Bindable
    var otaComplete: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.otaComplete)
        }

    @Ignore
    @get:Bindable
    var otaProgress: Int = 0
        set(value) {
            field = value
            notifyPropertyChanged(BR.otaProgress)
        }

    @Ignore
    @get:Bindable
    var otaStarting: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.otaStarting)
        }

    @Ignore
    @get:Bindable
    var pairingMode: Boolean = false
        set(value) {
            field = value
            notifyPropertyChanged(BR.pairingMode)
        }

    /**
     * Compares the id and the eleven twins but not the public fields; the setters keep the two in
     * step. Changes to connection, rssi, battery, OTA, pairing or proximity never make two
     * instances unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LockData) return false

        if (id != other.id) return false
        if (_name != other._name) return false
        if (_serialNumber != other._serialNumber) return false
        if (_firmwareRevision != other._firmwareRevision) return false
        if (_hardwareRevision != other._hardwareRevision) return false
        if (_model != other._model) return false
        if (_powerMode != other._powerMode) return false
        if (_proxModeEnabled != other._proxModeEnabled) return false
        if (_proxModeActivationDistance != other._proxModeActivationDistance) return false
        if (_lastStatusLocked != other._lastStatusLocked) return false
        if (_lastStatusDate != other._lastStatusDate) return false
        if (_lastStatusTime != other._lastStatusTime) return false

        return true
    }

    /**
     * Hashes the same twelve values in the same order as equals, combining them with the usual 31
     * multiplier and booleans as 1 or 0. Equal objects therefore get equal hashes, and this must
     * be kept in line whenever a field is added to equals.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + _name.hashCode()
        result = 31 * result + _serialNumber.hashCode()
        result = 31 * result + _firmwareRevision.hashCode()
        result = 31 * result + _hardwareRevision.hashCode()
        result = 31 * result + _model.hashCode()
        result = 31 * result + _powerMode.hashCode()
        result = 31 * result + (if (_proxModeEnabled) 1 else 0)
        result = 31 * result + _proxModeActivationDistance.hashCode()
        result = 31 * result + (if (_lastStatusLocked) 1 else 0)
        result = 31 * result + _lastStatusDate.hashCode()
        result = 31 * result + _lastStatusTime.hashCode()
        return result
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order is a contract with createFromParcel, which reads back by position. Booleans
     * go out as ints, 1 or 0, because the reader decodes them with != 0.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(_name)
        out.writeString(_serialNumber)
        out.writeString(_firmwareRevision)
        out.writeString(_hardwareRevision)
        out.writeString(_model)
        out.writeInt(_powerMode)
        out.writeInt(if (_proxModeEnabled) 1 else 0)
        out.writeInt(_proxModeActivationDistance)
        out.writeInt(if (_lastStatusLocked) 1 else 0)
        out.writeString(_lastStatusDate)
        out.writeString(_lastStatusTime)
    }

    /**
     * Rebuilds an instance by passing the values to the constructor in exactly the order they were
     * written. Each !! throws if a string slot reads back null. Runtime-only properties come back
     * at their declared defaults, so a lock that was connected arrives disconnected.
     */
    class Creator : Parcelable.Creator<LockData> {
        override fun createFromParcel(parcel: Parcel): LockData {
            return LockData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        /**
         * Returns an array of nulls with the requested length, which the parcel framework fills
         * itself.
         */
        override fun newArray(size: Int): Array<LockData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LockData> = Creator()
    }
}
