/*
 * Lets the user choose which content sections to sync, optionally move stored content to or from
 * removable storage, and then hand off to MagnusUpdaterActivity. setupContentLayout reads intent
 * extras and saved preferences to seed the section selection. That selection is a mutable set
 * shared with SectionsAdapter, so checkbox taps edit it directly. The storage checkbox opens a
 * confirmation dialog whose OK starts a StorageManager move, bracketed by operationInProgress and
 * operationFinished; fileOperationInProgress makes the start button do nothing until the move's
 * callback runs. Starting a download first asks for confirmation when the active network has no
 * Wi-Fi transport.
 */
package uk.co.lanbetro.core.modules.updater

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.onboarding.PageControlView
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme

class PartialSyncFragment : BaseFragment() {

    private lateinit var headingLabel: TextView
    private lateinit var detailLabel: TextView
    private lateinit var startButton: Button
    private lateinit var sdCardCheckbox: CheckBox
    private lateinit var progressBar: ProgressBar
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: SectionsAdapter
    private lateinit var recyclerView: RecyclerView
    private val theme = Theme.getInstance()
    private lateinit var appPreferences: AppPreferences
    private lateinit var pageControl: PageControlView
    /**
     * Set by operationInProgress and cleared only by operationFinished from a move callback; while
     * it is true, startTapped returns without doing anything.
     */
    private var fileOperationInProgress = false

    override fun getContentLayout() = R.layout.activity_partial

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) { return }
        // Setup needs both a context and an activity; when either is missing it stops here and
        // leaves the lateinit fields below unassigned.
        val mcontext = context ?: return
        val mActivity = activity ?: return

        appPreferences = AppPreferences(mcontext)

        headingLabel = contentView.findViewById(R.id.txtHeading)
        detailLabel = contentView.findViewById(R.id.txtDetail)
        recyclerView = contentView.findViewById(R.id.rcvSections)
        startButton = contentView.findViewById(R.id.btnStartDownload)
        pageControl = contentView.findViewById(R.id.pageControl)

        theme.themeButton(startButton, null)
        startButton.setOnClickListener { startTapped() }

        // FIRST_TIME marks arrival from onboarding, and the page control then highlights the last
        // page, e.g. NUM_ONBOARDING_PAGES = 4 gives currentPage 3; otherwise the indicator is
        // hidden.
        val firstTime = mActivity.intent.getBooleanExtra("FIRST_TIME", false)

        if (firstTime) {
            val numPages = mActivity.intent.getIntExtra("NUM_ONBOARDING_PAGES", 1)
            pageControl.numberOfPages = numPages
            pageControl.currentPage = pageControl.numberOfPages - 1
        } else {
            pageControl.visibility = View.GONE
        }

        // Copied into a mutable set so a PRESELECT_SECTION id can be added without changing the
        // stored value; this same set becomes the adapter's live selection.
        val defaultSelectedIds = appPreferences.partialSyncSections.toMutableSet()
        val preselectSection = mActivity.intent.getStringExtra("PRESELECT_SECTION")

        if (preselectSection != null) {
            defaultSelectedIds.add(preselectSection)
        }

        headingLabel.text = theme.getString("modules.partial_sync.title")
        detailLabel.text = theme.getString("modules.partial_sync.description")
        startButton.text = theme.getString("modules.partial_sync.button_title")

        val storageContainer = contentView.findViewById<LinearLayout>(R.id.lytStorageContainer)
        sdCardCheckbox = contentView.findViewById(R.id.chkUseSDCard)
        progressBar = contentView.findViewById(R.id.proBusy)
        progressBar.visibility = View.GONE

        // The SD card row is shown only when storage permission is granted, at least two storage
        // options exist and one of them is removable; otherwise the whole container is hidden.
        if (StorageManager.hasPermission(mcontext)) {
            val options = StorageManager.getAvailableStorage(mcontext)
            val removableOption = options.find { it.isRemovable }

            if (options.size >= 2 && removableOption != null) {
                resetSDCardCheckbox()
            } else {
                storageContainer.visibility = View.GONE
            }
        } else {
            storageContainer.visibility = View.GONE
        }

        viewManager = LinearLayoutManager(context)

        // The three theme lists are matched by index: the adapter shows one row per id and leaves
        // a row unbound when its name or icon is missing.
        val sectionIds = theme.getList<String>("modules.partial_sync.section_ids", String::class.java)
        val sectionNames = theme.getList<String>("modules.partial_sync.section_names", String::class.java)
        val sectionIcons = theme.getList<String>("modules.partial_sync.section_icons", String::class.java)

        viewAdapter = SectionsAdapter(sectionIds, sectionNames, sectionIcons, defaultSelectedIds)

        recyclerView = contentView.findViewById<RecyclerView>(R.id.rcvSections).apply {
            // use this setting to improve performance if you know that changes   
            // in content do not change the layout size of the RecyclerView      
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter

        }
    }

    /**
     * Brings the checkbox in line with the current storage location without opening the
     * confirmation dialog, because the listener is detached while isChecked is set and then
     * reattached. It runs at setup and again when the dialog is cancelled, so a cancelled toggle
     * snaps back.
     */
    private fun resetSDCardCheckbox() {
        val mcontext = context ?: return
        sdCardCheckbox.setOnCheckedChangeListener(null)
        val storage = StorageManager.getCurrentStorage(mcontext)

        sdCardCheckbox.isChecked = (storage != null) && storage.isRemovable
        sdCardCheckbox.setOnCheckedChangeListener(checkboxListener)

        val options = StorageManager.getAvailableStorage(mcontext)
        val removableOption = options.find { it.isRemovable }

        if (removableOption != null) {
            // Shows the free space of the first removable option, formatted by Formatter, e.g.
            // "Use SD Card for content (1.2 GB available)".
            val size = Formatter.formatFileSize(mcontext, removableOption.freeSpace)
            val fullString = "Use SD Card for content ($size available)"
            sdCardCheckbox.text = fullString
        }
    }

    private val checkboxListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        useSDCardChanged(isChecked)
    }

    /**
     * The new checked state decides both the dialog wording and which StorageManager move runs.
     * Cancel or dismiss restores the checkbox through resetSDCardCheckbox, while OK leaves it in
     * its new state.
     */
    private fun useSDCardChanged(usingSDCard: Boolean) {
        val mcontext = context ?: return
        val builder = AlertDialog.Builder(mcontext)
            .setTitle(Theme.getInstance().getString("modules.partial_sync.title"))
            .setNegativeButton(Localiser.stringForIdentifier("BaseCancel")) {_, _ ->
                resetSDCardCheckbox()
            }
            .setOnCancelListener { resetSDCardCheckbox() }

        if (usingSDCard) {
            builder.setMessage("Move any ${Theme.getInstance().getString("app_name")} content to the SD Card, and store any content downloaded in the future on the SD Card?")

            builder.setPositiveButton(Localiser.stringForIdentifier("BaseOK")) {_, _ ->

                operationInProgress()

                // The completion lambda restores the controls; until it runs,
                // fileOperationInProgress stays true and start taps are ignored.
                StorageManager.moveFilesToRemovableStorage(mcontext) {
                    operationFinished()
                }

            }

        } else {
            builder.setMessage("Move any ${Theme.getInstance().getString("app_name")} content back to on-device storage from the SD Card?")

            builder.setPositiveButton(Localiser.stringForIdentifier("BaseOK")) {_, _ ->

                operationInProgress()

                StorageManager.moveFilesFromRemovableStorage(mcontext) {
                    operationFinished()
                }

            }
        }

        builder.show()

    }

    /**
     * Shows the spinner while files move and hides the checkbox and the start button, which stays
     * INVISIBLE so it keeps its layout space.
     */
    private fun operationInProgress() {
        fileOperationInProgress = true
        progressBar.visibility = View.VISIBLE
        sdCardCheckbox.visibility = View.GONE
        startButton.visibility = View.INVISIBLE
    }

    /**
     * Internal, so it can be called from outside this class as well as from the move callbacks; it
     * undoes each change operationInProgress made.
     */
    internal fun operationFinished() {
        fileOperationInProgress = false

        progressBar.visibility = View.GONE
        sdCardCheckbox.visibility = View.VISIBLE
        startButton.visibility = View.VISIBLE
    }

    /**
     * Does nothing during a file move; on a network without Wi-Fi transport the user must confirm
     * before the download starts.
     */
    private fun startTapped() {
        if (fileOperationInProgress) { return }

        if (isCellularDataActive()) {
            showCellularWarning()
        } else {
            startDownload()
        }
    }

    private fun showCellularWarning() {
        val alert = AlertDialog.Builder(context)
            .setTitle(theme.getString("modules.partial_sync.title"))
            .setMessage(theme.getString("modules.partial_sync.cellular_warning"))
            .setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)
            .setPositiveButton("Download") { _, _ ->
                startDownload()
            }

        alert.show()
    }

    /**
     * Returns true for any active network whose capabilities lack Wi-Fi transport, so a wired link
     * counts here as well; returns false when there is no context, no active network or no
     * capabilities.
     */
    private fun isCellularDataActive(): Boolean {
        val mcontext = context ?: return false
        val connectivityManager = mcontext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        connectivityManager.activeNetwork?.also { network ->
            connectivityManager.getNetworkCapabilities(network)?.also { networkCapabilities ->
                return !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
        }

        return false
    }

    /**
     * Compares the stored selection with the adapter's set before saving that set; the result is
     * passed as SKIP_UPDATE_CHECK, so it is true when the selection differs from the saved one.
     */
    private fun startDownload() {
        val oldValues = appPreferences.partialSyncSections
        val newValues = viewAdapter.selectedSectionIds
        val skipUpdateCheck = (oldValues != newValues)

        appPreferences.partialSyncSections = viewAdapter.selectedSectionIds
        val intent = Intent(context, MagnusUpdaterActivity::class.java)
        // NEW_TASK together with CLEAR_TASK replaces the whole current task with the updater, so
        // pressing back does not return to this screen.
        intent.flags =  Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("SKIP_UPDATE_CHECK", skipUpdateCheck)
        startActivity(intent)
    }
}
