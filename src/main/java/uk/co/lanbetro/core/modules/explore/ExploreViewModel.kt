/*
 * Keeps the explore screen's current map data source and filter in LiveData and turns user actions
 * into one-shot events. Each action method launches a coroutine in viewModelScope that sends an
 * Event into a buffered channel, read through eventsFlow, so each event goes once to a single
 * collector and is not replayed to later ones.
 */
package uk.co.lanbetro.core.modules.explore

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import uk.co.lanbetro.core.model.PageBundle

class ExploreViewModel : ViewModel() {

    sealed class Event {
        data class ShowActionsList(val waypointPin: WaypointPin) : Event()
        data class PlayPrimaryAudio(val waypointPin: WaypointPin) : Event()
        data class ShowInfo(val pin: Pin) : Event()
        object TrailUpdated : Event()
    }

    /**
     * With the default buffer a send completes even while nothing collects; once the buffer is
     * full the launched coroutine suspends until events are read.
     */
    private val eventChannel = Channel<Event>(Channel.BUFFERED)
    val eventsFlow: Flow<Event> = eventChannel.receiveAsFlow()

    private val mutableDataSource = MutableLiveData<MapListDataSource>()
    val dataSource: LiveData<MapListDataSource>
        get() = mutableDataSource

    fun setDataSource(value: MapListDataSource) {
        // Assigning value must happen on the main thread, as LiveData requires.
        mutableDataSource.value = value
    }

    private val mutableFilter = MutableLiveData<MapListFilter>()
    val filter: LiveData<MapListFilter>
        get() = mutableFilter

    fun setFilter(value: MapListFilter) {
        mutableFilter.value = value
    }

    fun showActionsList(waypointPin: WaypointPin) {
        viewModelScope.launch {
            eventChannel.send(Event.ShowActionsList(waypointPin))
        }
    }

    fun playPrimaryAudio(waypointPin: WaypointPin) {
        viewModelScope.launch {
            eventChannel.send(Event.PlayPrimaryAudio(waypointPin))
        }
    }

    fun showInfo(pin: Pin) {
        viewModelScope.launch {
            eventChannel.send(Event.ShowInfo(pin))
        }
    }

    fun trailUpdated() {
        viewModelScope.launch {
            eventChannel.send(Event.TrailUpdated)
        }
    }

    fun currentPlace(latitude: Double, longitude: Double): PageBundle? =
        currentPlace(LatLng(latitude, longitude))

    /**
     * Yields null until setDataSource has supplied a source.
     */
    fun currentPlace(location: LatLng): PageBundle? = dataSource.value?.currentPlace(location)
}
