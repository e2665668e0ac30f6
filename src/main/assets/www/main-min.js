// 随机选号：时时彩每期 5 位号码，每位 0 到 9
function getRandData(cate) {
    var nums = [];
    for (var i = 0; i < 5; i++) {
        nums.push(Math.floor(Math.random() * 10));
    }
    document.getElementById('result').innerHTML =
        '<span class="ball">' + nums.join('</span><span class="ball">') + '</span>';
}

// 触摸按钮同样机选，使用页面的 cate
['touchRandBtn0', 'touchRandBtn1'].forEach(function (id) {
    document.getElementById(id).addEventListener('click', function () {
        getRandData(cate);
    });
});
