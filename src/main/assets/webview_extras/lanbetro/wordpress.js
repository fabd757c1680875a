/* WordPress pages: tapping anywhere on a related-place card follows the card's link. */
$(function () {
    $('.wp-card').on('click', function (event) {
        var link = $(this).find('.wp-main-link').attr('href');
        if (link && !$(event.target).closest('a').length) {
            window.location.href = link;
        }
    });
});
