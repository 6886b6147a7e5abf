// placeholder: replaced by the graph engine's shader
