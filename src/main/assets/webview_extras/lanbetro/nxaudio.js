/*
 * Audio players in pages. Each .nxaudio block has "file" and "bundle" attributes; taps are sent
 * to the app as wt-audioplayer links and the app reports its state back through
 * updateAudioPlayers.
 */
function nxaFileReference(file) {
    var slash = file.indexOf('/');
    return slash === -1 ? file : file.substring(0, slash + 1) + encodeURIComponent(file.substring(slash + 1));
}

function nxaCommand(command, $player) {
    window.location.href = 'wt-audioplayer://' + command + '/' + $player.attr('bundle') + '/' + nxaFileReference($player.attr('file'));
}

function nxaFormatTime(seconds) {
    seconds = Math.max(0, Math.round(seconds));
    var s = seconds % 60;
    return Math.floor(seconds / 60) + ':' + (s < 10 ? '0' : '') + s;
}

/* Called by the app: durations and positions are in seconds. */
function updateAudioPlayers(playing, bundleId, contentId, duration, elapsed) {
    $('.nxaudio').each(function () {
        var $player = $(this);
        var current = bundleId !== null && contentId !== null &&
            $player.attr('bundle') === bundleId && nxaFileReference($player.attr('file')) === contentId;
        $player.toggleClass('nxa-playing', current && playing);
        $player.find('.nxa-time-remaining').text(current && duration > 0 ? nxaFormatTime(duration - elapsed) : '');
    });
}

$(function () {
    $('.nxaudio .nxa-play-pause').on('click', function () {
        nxaCommand('toggleplayback', $(this).closest('.nxaudio'));
    });
    $('.nxaudio .nxa-fullscreen').on('click', function () {
        window.location.href = 'wt-audioplayer://fullscreen';
    });
    if (typeof audioAutoPlay !== 'undefined' && audioAutoPlay && $('.nxaudio').length > 0) {
        nxaCommand('play', $('.nxaudio').first());
    }
});
