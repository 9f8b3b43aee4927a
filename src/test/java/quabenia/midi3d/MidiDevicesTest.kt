/*
 * Drives the MIDI device screens and the shared MIDIVirtualClient through Robolectric, plugging
 * devices in and out through service and checking what each side sees. Devices with an input port
 * are sent to and appear on the MIDI Out screen; devices with an output port appear on the MIDI In
 * screen, and their messages are played, forwarded and, while playing, recorded. Bluetooth LE
 * tests set adapter state, permissions and scan results through shadows before building
 * MIDIBLEActivity. Every device a test plugs in is listed in plugged so that unplug can remove it
 * afterwards.
 */
package quabenia.midi3d

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.media.midi.MidiDeviceInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import quabenia.midi3d.midi.MIDIVirtualClient
import standin.MidiServiceStandIn
import standin.StandInMidiDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/** Jobs 14, 15 and 16: MIDI In / Out screens, live MIDI in, Bluetooth LE MIDI. */
@RunWith(RobolectricTestRunner::class)
class MidiDevicesTest {
    private val service = MidiServiceStandIn.get()
    private val client = MIDIVirtualClient.Instance()
    /**
     * Devices still plugged at the end of a test; any test that unplugs one itself must drop it
     * from here.
     */
    private val plugged = mutableListOf<StandInMidiDevice>()

    /**
     * Idling right after plugging lets the device's arrival be handled before the test goes on.
     */
    private fun plugIn(type: Int, name: String, inputs: Int, outputs: Int) =
        service.plugIn(type, name, inputs, outputs).also { plugged.add(it); idle() }

    @After
    fun unplug() {
        // The client is a singleton: leave it with no device for the next test.
        client.selectedDevices.toList().forEach { client.closeSelectedDevice(it) }
        plugged.forEach { service.unplug(it.info) }
        client.disconnectBLEDevice()
        idle()
    }

    private fun rows(list: RecyclerView): List<Pair<String, String>> {
        idle()
        // A measure and layout pass makes the RecyclerView create its row views; each row gives
        // its name and connection text.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.deviceNameTextView).text.toString() to it.findViewById<TextView>(R.id.connectedTextView).text.toString()
        }
    }

    @Test
    fun midiOutScreenListsOutputsAndATapOpensOrClosesThem() {
        val main = launchMain().get()
        // One input and no output: something the app sends to, so it belongs on the MIDI Out
        // screen.
        plugIn(MidiDeviceInfo.TYPE_VIRTUAL, "Synth", 1, 0)
        main.findViewById<View>(R.id.midiOutButton).performClick()
        // The MIDI Out button starts the endpoint screen, which is built here from the intent it
        // sent.
        val screen = Robolectric.buildActivity(MidiEndpointActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.midiDevicesListView)
        assertEquals("MIDI Out", screen.supportActionBar!!.title)
        assertEquals(listOf("Synth" to "disconnected"), rows(list))

        list.getChildAt(0).performClick()
        assertEquals(listOf("Synth" to "connected"), rows(list))
        val synth = plugged[0]
        // Only the open output gets this note-on; the note-off below is sent while it is closed
        // and must never arrive.
        main.onEventReceived(0x90.toByte(), 60, 100)
        waitUntil { synth.received().isNotEmpty() }
        assertArrayEquals(byteArrayOf(0x90.toByte(), 60, 100), synth.received()[0])

        list.getChildAt(0).performClick()
        assertEquals(listOf("Synth" to "disconnected"), rows(list))
        main.onEventReceived(0x80.toByte(), 60, 0)
        list.getChildAt(0).performClick()
        assertEquals(listOf("Synth" to "connected"), rows(list))
        // The wait gives a late delivery time to show up, so the count of 1 proves the note-off
        // was dropped.
        Thread.sleep(100)
        assertEquals(1, synth.received().size)

        // While a file plays, its pitch bends and control changes go out too.
        main.loadAndWait(Smf.write(Smf.twoNotes()))
        main.findViewById<View>(R.id.playButton).performClick()
        waitUntil { synth.received().size >= 3 }
        // Dropping the earlier note-on leaves the file's pitch bend and volume controller,
        // compared as a set so their order does not matter.
        assertEquals(setOf(listOf(0xE0, 0, 0x50), listOf(0xB0, 7, 100)),
            synth.received().drop(1).map { m -> m.map { it.toInt() and 0xFF } }.toSet())
    }

    @Test
    fun midiInScreenListsDevicesThatSend() {
        plugIn(MidiDeviceInfo.TYPE_USB, "Keys", 0, 1)
        plugIn(MidiDeviceInfo.TYPE_VIRTUAL, "Synth", 1, 0)
        // Started without the Out button's intent, the screen is MIDI In and lists only Keys, the
        // one device with an output.
        val screen = Robolectric.buildActivity(MidiEndpointActivity::class.java).setup().get()
        assertEquals("MIDI In", screen.supportActionBar!!.title)
        assertEquals(listOf("Keys" to "disconnected"), rows(screen.findViewById(R.id.midiDevicesListView)))
    }

    @Test
    fun liveInputIsPlayedAndForwardedWhilePausedAndRecordedWhilePlaying() {
        val main = launchMain().get()
        val synth = plugIn(MidiDeviceInfo.TYPE_VIRTUAL, "Synth", 1, 0)
        // Synth is opened as the output before Keys arrives, so Keys' messages can be forwarded to
        // it.
        client.openSelectedDevice(synth.info)
        val keys = plugIn(MidiDeviceInfo.TYPE_USB, "Keys", 0, 1)
        assertTrue(client.isMIDIDeviceConnected())

        keys.send(0x90.toByte(), 62, 80)
        // 90 3E 50 is the note-on for 62 at velocity 80, both played and forwarded; while paused,
        // nothing is recorded.
        waitUntil { synthMessages().contains("90 3E 50") && synth.received().isNotEmpty() }
        assertArrayEquals(byteArrayOf(0x90.toByte(), 62, 80), synth.received()[0])
        assertEquals(0, Player.instance.sequence.events.size)

        main.findViewById<View>(R.id.playButton).performClick()
        // Waiting for the position to move past 50 gives the recorded note-on a timestamp after
        // the start.
        waitUntil { Player.instance.sequence.position >= 50 }
        keys.send(0x91.toByte(), 64, 100)
        waitUntil { Player.instance.sequence.noteOns.isNotEmpty() }
        val on = Player.instance.sequence.noteOns[0]
        // The note-off is sent only after the position has moved on, so its timestamp must be
        // later.
        waitUntil { Player.instance.sequence.position > on.timestamp }
        keys.send(0x81.toByte(), 64, 0)
        waitUntil { on.noteOff != null }
        main.findViewById<View>(R.id.playButton).performClick()
        // Only the two live messages are recorded, and the recorded note-on shows as a visible
        // note cube.
        assertEquals(listOf(0x91.toByte(), 0x81.toByte()), Player.instance.sequence.events.map { it.status })
        assertTrue(on.noteOff!!.timestamp > on.timestamp)
        assertTrue(main.gLView().renderer.pool().noteCubes.any { it.midiEvent === on && it.isVisible })
    }

    @Test
    fun aUsbDevicePluggedInLaterIsOpenedAndUnpluggingItDisconnects() {
        launchMain()
        // The log is cleared so that only messages logged after Keys arrives count.
        ShadowLog.reset()
        val keys = plugIn(MidiDeviceInfo.TYPE_USB, "Keys", 0, 1)
        keys.send(0xB0.toByte(), 7, 99)
        // B0 07 63 is controller 7 at 99, which shows that Keys was opened without being selected.
        waitUntil { synthMessages().contains("B0 07 63") }
        service.unplug(keys.info)
        // Already unplugged here, so unplug must not remove it again.
        plugged.remove(keys)
        idle()
        assertFalse(client.isMIDIDeviceConnected())
    }

    private fun bleScreen(): org.robolectric.android.controller.ActivityController<MIDIBLEActivity> =
        Robolectric.buildActivity(MIDIBLEActivity::class.java).setup()

    private fun pressDialogButton(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        idle()
    }

    /**
     * Bluetooth starts off here: the positive button asks the system to enable it, and the
     * negative one closes the screen.
     */
    @Test
    fun withBluetoothOffADialogOffersToEnableIt() {
        val screen = bleScreen().get()
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).nextStartedActivityForResult.intent.action)

        val again = bleScreen().get()
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(again.isFinishing)
    }

    @Test
    fun locationPermissionIsRequestedWithARationaleAfterARefusal() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val screen = bleScreen().get()
        // With Bluetooth on and no location permission granted, the screen asks for coarse
        // location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(screen).lastRequestedPermission.requestedPermissions[0])

        // Once a refusal is on record the rationale dialog appears, and declining it closes the
        // screen.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true)
        val refused = bleScreen().get()
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(refused.isFinishing)
    }

    @Test
    fun scanListsMidiDevicesOnceAndATapConnectsOrDisconnects() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("BLE Keys")
        // Advertising data: the complete list of 128-bit services, the MIDI service (little-endian).
        val midiService = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")
        // The UUID is written as two little-endian longs, least significant half first, which
        // reverses its 16 bytes.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(midiService.leastSignificantBits).putLong(midiService.mostSignificantBits).array()
        // Length 17 covers the type byte 0x07, a complete list of 128-bit service UUIDs, plus the
        // 16 UUID bytes.
        val record = ScanRecord.parseFromBytes(byteArrayOf(17, 0x07) + uuid)
        val piano = adapter.getRemoteDevice("00:11:22:33:44:77")
        shadowOf(piano).setName("BLE Piano")
        // BLE Keys is reported twice and one device has no record; the list must show only the two
        // MIDI devices, each once.
        scanner.addScanResult(ScanResult(piano, record, -50, 0L))
        scanner.addScanResult(ScanResult(device, record, -50, 0L))
        scanner.addScanResult(ScanResult(device, record, -60, 1L))
        scanner.addScanResult(ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), null, -50, 0L))
        val controller = bleScreen()
        val screen = controller.get()
        val list = screen.findViewById<RecyclerView>(R.id.midiDevicesListView)
        // The scanner stand-in reports its results in no fixed order.
        val listed = rows(list)
        assertEquals(setOf("BLE Keys" to "disconnected", "BLE Piano" to "disconnected"), listed.toSet())
        val tapped = listed[1].first

        list.getChildAt(1).performClick()
        // The progress bar shows while connecting and is gone once the queued work has run.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.progressBar).visibility)
        idle()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(tapped, client.midiManager.devices.single { it.type == MidiDeviceInfo.TYPE_BLUETOOTH }
            .properties.getString(MidiDeviceInfo.PROPERTY_NAME))
        // The connected device moves to the top, so index 0 is now the tapped one and the next tap
        // disconnects it.
        assertEquals(listOf(tapped to "connected", listed[0]), rows(list))
        assertTrue(client.isBLEMIDIConnected())

        list.getChildAt(0).performClick()
        assertEquals(tapped to "disconnected", rows(list)[0])
        assertFalse(client.isBLEMIDIConnected())

        // Pausing the screen must stop the scan, leaving no registered scan callback.
        controller.pause()
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test
    fun onlyTheRemovalOfTheConnectedBluetoothDeviceEndsTheConnection() {
        val events = mutableListOf<String>()
        client.connectionListener = object : MIDIVirtualClient.BLEConnectionListener {
            override fun onBLEConnected() { events.add("connected") }
            override fun onBLEDisconnected() { events.add("disconnected") }
        }
        client.openBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
        idle()
        // Removing a device that isn't the Bluetooth one must leave the Bluetooth connection up.
        val other = plugIn(MidiDeviceInfo.TYPE_VIRTUAL, "Other", 0, 1)
        service.unplug(other.info)
        idle()
        assertTrue(client.isBLEMIDIConnected())

        service.unplug(client.midiManager.devices.single { it.type == MidiDeviceInfo.TYPE_BLUETOOTH })
        idle()
        assertFalse(client.isBLEMIDIConnected())
        // Exactly one connect and one disconnect are reported.
        assertEquals(listOf("connected", "disconnected"), events)
        // Cleared so later tests on the shared client don't add to this list.
        client.connectionListener = null
    }

    private fun MIDIVirtualClient.record() = mutableListOf<List<Byte>>().also { heard ->
        midiListeners.clear()
        midiListeners.add(object : MIDIVirtualClient.OnMIDIReceived {
            override fun onEventReceived(status: Byte, data1: Byte, data2: Byte) { heard.add(listOf(status, data1, data2)) }
            override fun onConfigReceived(config: ByteArray) {}
        })
    }

    @Test
    fun aUsbDeviceThereAtStartIsOpenedAsInput() {
        val keys = plugIn(MidiDeviceInfo.TYPE_USB, "Keys", 0, 1)
        // A fresh client, not the shared one, initialized after Keys is plugged, so it finds the
        // device at start.
        val atStart = MIDIVirtualClient()
        val heard = atStart.record()
        atStart.initialize(RuntimeEnvironment.getApplication())
        idle()
        assertTrue(atStart.isMIDIDeviceConnected())
        keys.send(0x90.toByte(), 1, 2)
        waitUntil { heard.isNotEmpty() }
        assertEquals(listOf(0x90.toByte(), 1.toByte(), 2.toByte()), heard[0])
    }

    @Test
    fun receivedBytesAreParsedFromTheirOffsetAndCount() {
        val heard = client.record()
        val bytes = byteArrayOf(0x90.toByte(), 1, 2, 0x34, 0xB5.toByte(), 7, 8, 0xC0.toByte(), 3, 0xE1.toByte(), 0, 0x40, 0x80.toByte(), 9)
        // Offset 3 and count 9 cover 34 B5 07 08 C0 03 E1 00 40; the stray 34 and the program
        // change produce nothing here, and the messages outside the range are never read.
        client.onSend(bytes, 3, 9, 0)
        assertEquals(listOf(listOf(0xB5.toByte(), 7, 8), listOf(0xE1.toByte(), 0, 0x40)), heard)
    }
}
