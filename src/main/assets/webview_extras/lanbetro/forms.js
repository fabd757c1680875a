/*
 * Forms in pages. The app asks whether every form is complete before it continues, and then
 * collects the answers as a map of field name to value.
 */
function arePageFormsValid() {
    var valid = true;
    $('form').each(function () {
        if (this.checkValidity && !this.checkValidity()) {
            valid = false;
        }
    });
    return valid;
}

function getPageFormValues() {
    var values = {};
    $('form').find('input, select, textarea').each(function () {
        if (!this.name || ((this.type === 'checkbox' || this.type === 'radio') && !this.checked)) {
            return;
        }
        var value = $(this).val();
        values[this.name] = $.isArray(value) ? value.join(',') : String(value);
    });
    return values;
}
