/*
 * Page behaviour shared by every rich content page: image galleries, before/after faders,
 * collapsible sections, SVG galleries and location-only content, plus the functions the app
 * calls through evaluateJavascript.
 */
var onReadyCallbacks = onReadyCallbacks || [];

/* Opens an app route, e.g. wt("trail/trail-1"). */
function wt(route) {
    window.location.href = 'wt://' + route;
}

/* Called by the app when the user is within a place's trigger radius, or leaves it. */
function showLocationContent() {
    $('.show-at-location').show();
}

function hideLocationContent() {
    $('.show-at-location').hide();
}

/* Called by the app after the page loads and after the favourite link is tapped. */
function updateFavouriteStatus(text, iconPath) {
    $('.wp-favourite-title').text(text);
    $('.wp-favourite-image').attr('src', iconPath);
}

/* The first SVG is the base layer; selector element i shows layer i over it. */
var SvgImageGallery = {
    select: function (gallery, index) {
        var $gallery = $(gallery);
        $gallery.find('.svg-item').each(function (i) {
            $(this).toggle(i === 0 || i === index);
        });
        $gallery.find('.svg-item-selector-element').each(function () {
            $(this).toggleClass('selected', parseInt($(this).text(), 10) === index);
        });
    },
    selectItemInFirstGallery: function (index) {
        SvgImageGallery.select($('.svg-gallery').first(), index);
    }
};

function setupGallerySliders() {
    $('.gallery-slider').each(function () {
        var slider = this;
        var $slider = $(slider).addClass('swipe');
        var $slides = $slider.children('ul').addClass('swipe-wrap').children('li');
        $slides.each(function () {
            var caption = $(this).find('img').attr('capt');
            if (caption) {
                $('<cite class="caption"></cite>').text(caption).appendTo(this);
            }
        });
        if ($slides.length < 2) {
            return;
        }
        var $nav = $('<nav></nav>').appendTo($slider);
        $slides.each(function () {
            $nav.append('<em></em>');
        });
        var showPage = function (index) {
            $nav.children('em').removeClass('gallery-nav-paging-on').eq(index).addClass('gallery-nav-paging-on');
        };
        showPage(0);
        Swipe(slider, { continuous: false, callback: showPage });
    });
}

function setupFaders() {
    $('.two-image-fader').each(function () {
        var $after = $(this).find('.fader-images img').eq(1);
        var $range = $('<input type="range" class="fader-range" min="0" max="100" value="50">');
        $range.on('input change', function () {
            $after.css('opacity', this.value / 100);
        });
        $(this).find('.fader-images').after($range);
    });
}

function setupCollapsibles() {
    $('.collapsible').each(function () {
        var $section = $(this);
        $section.find('.expanded-title, .content').hide();
        $section.find('.collapsed-title, .expanded-title').on('click', function () {
            var opening = !$section.hasClass('open');
            if (opening && typeof collapsibleShowOnlyOne !== 'undefined' && collapsibleShowOnlyOne) {
                $('.collapsible.open').not($section).each(function () {
                    $(this).removeClass('open').find('.expanded-title, .content').hide();
                    $(this).find('.collapsed-title').show();
                });
            }
            $section.toggleClass('open', opening);
            $section.find('.collapsed-title').toggle(!opening);
            $section.find('.expanded-title, .content').toggle(opening);
        });
    });
}

function setupSvgGalleries() {
    $('.svg-gallery').each(function () {
        var gallery = this;
        SvgImageGallery.select(gallery, 1);
        $(gallery).find('.svg-item-selector-element').on('click', function () {
            SvgImageGallery.select(gallery, parseInt($(this).text(), 10));
        });
    });
}

$(function () {
    setupGallerySliders();
    setupFaders();
    setupCollapsibles();
    setupSvgGalleries();
    $.each(onReadyCallbacks, function (i, callback) {
        callback();
    });
});
