// 本地页面共用：服务器地址、当前帐号、请求服务器、页面切换
var SERVER = window.AndroidClientJava ? String(AndroidClientJava.getWebUrl()) : '';

// 当前登录帐号（游客为"0"）
function userId() {
	return window.AndroidClientJava ? String(AndroidClientJava.getLoginId()) : '';
}

// 请求服务器：action为"xxxAction!method.do"，params为参数对象，post为真时以表单提交；done得到JSON结果
function request(action, params, done, post) {
	var q = [];
	for (var k in params) q.push(encodeURIComponent(k) + '=' + encodeURIComponent(params[k] == null ? '' : params[k]));
	var x = new XMLHttpRequest();
	x.open(post ? 'POST' : 'GET', SERVER + action + (post ? '' : '?' + q.join('&')), true);
	if (post) x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	x.onreadystatechange = function () {
		if (x.readyState != 4) return;
		if (window.AndroidClientJava) AndroidClientJava.hidenAlt();
		var r = null;
		try { r = JSON.parse(x.responseText); } catch (e) {}
		done(r || { result: '0', message: '无法连接服务器。' });
	};
	x.send(post ? q.join('&') : null);
}

// 把消息号交给原生界面的handler（切换标题栏）
function code(n) { if (window.AndroidClientJava) AndroidClientJava.changHref(n); }

// 打开另一个本地页面
function go(page) { if (window.AndroidClientJava) AndroidClientJava.locationUrl(page); else location.href = page; }

function tip(msg) { if (window.AndroidClientJava) AndroidClientJava.showAlert(msg); else alert(msg); }

// 页面间传值：苗木ID与类型（'1'新增，'2'修改）
function setPushValue(id, type) {
	localStorage.setItem('pushId', id);
	localStorage.setItem('pushType', type);
	if (window.onPushValue) onPushValue();
}

// 只显示id为name的区块
function view(name) {
	var d = document.querySelectorAll('.view');
	for (var i = 0; i < d.length; i++) d[i].style.display = d[i].getAttribute('id') == name ? '' : 'none';
}

// 在parent中加入元素，文字以textContent写入
function add(parent, tag, text, cls) {
	var e = document.createElement(tag);
	if (text != null) e.textContent = text;
	if (cls) e.className = cls;
	parent.appendChild(e);
	return e;
}

function clear(id) {
	var e = document.getElementById(id);
	e.innerHTML = '';
	return e;
}

// 结果不是成功时在区块中显示服务器的消息，返回false
function ok(r, box) {
	if (r.result == '1') return true;
	add(box, 'p', r.message, 'msg');
	return false;
}

function input(parent, id, value, disabled) {
	var e = add(parent, 'input');
	e.id = id;
	e.value = value;
	e.disabled = disabled;
	return e;
}

// 详情中各输入框的值（按输入框id）
function inputs(p) {
	var l = document.querySelectorAll('#detail input');
	for (var i = 0; i < l.length; i++) p[l[i].id] = l[i].value;
	return p;
}

// 原生日期控件选定的日期
function setDateTime(date, id) {
	document.getElementById(id).value = date;
}

// ---- 合同（确认供货）：确认供货界面与信息提醒界面共用
var contract = null;

// 显示合同及其产品；待确认的可填写供货数量和日期，发消息pendingCode，否则doneCode
function showContract(id, pendingCode, doneCode) {
	request('contractMobileAction!getContract.do', { userId: userId(), id: id }, function (r) {
		var d = clear('detail');
		view('detail');
		contract = null;
		if (!ok(r, d)) return code(doneCode);
		contract = r.contract;
		var pending = contract.status == '0';
		add(d, 'h3', '合同' + contract.contractNo);
		add(d, 'div', '采购方：' + contract.buyer + '　项目：' + contract.projectName);
		add(d, 'div', '状态：' + (pending ? '待确认供货' : '已确认'));
		r.rows.forEach(function (g) {
			var row = add(d, 'div', null, 'row');
			add(row, 'b', g.name + '　' + g.spec);
			add(row, 'div', g.price + '元/' + g.unit + '　合同数量：' + g.quantity + g.unit);
			add(row, 'span', '供货数量：');
			input(row, 'sq_' + g.id, g.supplyQuantity, !pending);
			add(row, 'span', '供货日期：');
			var date = input(row, 'sd_' + g.id, g.supplyDate, !pending);
			date.readOnly = true;
			date.onclick = function () { AndroidClientJava.getDateTime(date.id); };
		});
		code(pending ? pendingCode : doneCode);
	});
}

// 保存合同的供货数量和日期：type '1'确认，'2'只保存；from '1'确认供货界面，'2'信息提醒界面
function saveContractGdList(type, from) {
	if (!contract) return;
	request('contractMobileAction!saveContractGdList.do', inputs({ userId: userId(), id: contract.id, type: type }), function (r) {
		if (r.result != '1') return tip(r.message);
		if (from == '1') return code(6);
		tip('操作成功');
		toGoodList();
		load('');
		code(2);
	}, true);
}

// ---- 订单：我的订单界面与信息提醒界面共用
var order = null;

// 显示订单及其产品；给了pendingCode时，待供货且本人是供应方的订单可填写供货数量并发消息pendingCode，否则发doneCode
function showOrder(id, pendingCode, doneCode) {
	request('orderMobileAction!getProductOrder.do', { userId: userId(), id: id }, function (r) {
		var d = clear('detail');
		view('detail');
		order = null;
		if (!ok(r, d)) return code(doneCode);
		order = r.order;
		var pending = pendingCode != null && order.status == '0' && order.role == 'supplier';
		add(d, 'h3', '订单' + order.orderNo);
		add(d, 'div', '采购方：' + order.buyer + '　供应方：' + order.supplier);
		add(d, 'div', '下单时间：' + order.createDate + '　金额：' + order.total + '元');
		add(d, 'div', '状态：' + (order.status == '0' ? '待供货' : '已供货'));
		r.rows.forEach(function (i) {
			var row = add(d, 'div', null, 'row');
			add(row, 'b', i.name + '　' + i.spec);
			add(row, 'div', i.price + '元/' + i.unit + '　订购数量：' + i.quantity + i.unit);
			if (pending) {
				add(row, 'span', '供货数量：');
				input(row, 'sq_' + i.id, i.quantity, false);
			} else {
				add(row, 'div', '供货数量：' + i.supplyQuantity);
			}
		});
		code(pending ? pendingCode : doneCode);
	});
}
