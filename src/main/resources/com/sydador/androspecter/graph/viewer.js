const graph = JSON.parse(document.getElementById("graph-data").textContent);
const byId = (id) => document.getElementById(id);
byId("summary").textContent = "Analysis " + graph.analysisId + ": " + graph.methods.length
    + " methods, " + graph.edges.length + " edges";

function item(text, kind) {
  const li = document.createElement("li");
  li.textContent = text;
  if (kind !== undefined) {
    const span = document.createElement("span");
    span.className = "kind";
    span.textContent = " [" + kind + "]";
    li.appendChild(span);
  }
  return li;
}

function choose(index, chosen) {
  document.querySelectorAll("#methods li.chosen").forEach((li) => li.classList.remove("chosen"));
  chosen.classList.add("chosen");
  byId("callers").replaceChildren(...graph.edges.filter((edge) => edge[1] === index)
      .map((edge) => item(graph.methods[edge[0]], graph.kinds[edge[2]])));
  byId("callees").replaceChildren(...graph.edges.filter((edge) => edge[0] === index)
      .map((edge) => item(graph.methods[edge[1]], graph.kinds[edge[2]])));
}

function showMethods() {
  const filter = byId("filter").value.toLowerCase();
  const items = [];
  graph.methods.forEach((method, index) => {
    if (method.toLowerCase().includes(filter)) {
      const li = item(method);
      li.addEventListener("click", () => choose(index, li));
      items.push(li);
    }
  });
  byId("methods").replaceChildren(...items);
}

byId("filter").addEventListener("input", showMethods);
showMethods();
