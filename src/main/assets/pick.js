// Shared by the date pages: turns a date input's value into the "M-D" form the app reads.
function md(id) {
    var parts = document.getElementById(id).value.split("-");
    return parseInt(parts[1], 10) + "-" + parseInt(parts[2], 10);
}
